/* Stand-in for the ORDS plug-in API: one route, with ':name' segments; no methods means all methods. */
package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PathTemplate {
    String name() default "";
    String value();
    String[] methods() default {};
}
