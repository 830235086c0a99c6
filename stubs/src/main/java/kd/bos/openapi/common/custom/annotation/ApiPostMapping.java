/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ApiPostMapping {
    String value() default "";
    String desc() default "";
}
