/* Stand-in for the ORDS plug-in API: a privilege, the roles that hold it and its realm. */
package oracle.dbtools.plugin.api.security.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Privilege {
    String name();
    String[] roles() default {};
    String realm() default "";
}
