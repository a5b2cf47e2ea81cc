/*
 * Starts the Spring Boot host, whose own component scan begins at this package.
 */
package cc.zenmero.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 宿主应用：引入 zenmero-boot 与附件服务，二者由各自的自动配置接入
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        // Passing args through lets command-line arguments override configured properties.
        SpringApplication.run(ExampleApplication.class, args);
    }
}
