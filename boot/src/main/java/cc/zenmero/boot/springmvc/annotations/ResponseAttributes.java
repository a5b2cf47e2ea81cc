/*
 * Sets, per controller class or handler method, the key name used for each field of the response
 * body. Every element defaults to its own name, so @ResponseAttributes(code = "status_code")
 * renames only the code key. A method-level annotation replaces a class-level one whole.
 */
package cc.zenmero.boot.springmvc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ResponseAttributes {

    String code() default "code";

    String message() default "message";

    String data() default "data";

    String errors() default "errors";

    String errorNumber() default "errorNumber";

    String trace() default "trace";

    String status() default "status";

    String exception() default "exception";

    String path() default "path";

    String requestId() default "requestId";

    String success() default "success";

    String error() default "error";

    String timestamp() default "timestamp";

    String elapsed() default "elapsed";

}
