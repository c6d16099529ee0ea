/* Stand-in for the ORDS plug-in API: cross-origin requests allowed from the origins held in the named property. */
package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CORS {
    String dynamicAllowedOriginsSource() default "";
}
