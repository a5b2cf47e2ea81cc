/*
 * Lists, per controller class or handler method, the attribute names allowed in error and in
 * success responses; both default to empty.
 */
package cc.zenmero.boot.springmvc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ResponseAttributeAllowed {

    String[] errorResponseAttributeAllowed() default {};

    String[] successResponseAttributeAllowed() default {};
}
