// Stand-in for the naming strategy of cc.zenmero.jpa (the real library cannot be had): Spring Boot's snake_case naming.
package cc.zenmero.jpa.naming;

import org.springframework.boot.orm.jpa.hibernate.SpringPhysicalNamingStrategy;

@SuppressWarnings("deprecation")
public class CustomSpringPhysicalNamingStrategy extends SpringPhysicalNamingStrategy {
}
