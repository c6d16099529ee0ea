/* Stand-in for the ORDS plug-in API: a message given by its bundle class and key. */
package oracle.dbtools.plugin.api.i18n.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TranslatableText {
    Class<?> type();
    String id();
}
