/* Stand-in for the ORDS plug-in API: names a CommandProvider on the ORDS command line. */
package oracle.dbtools.plugin.api.cmdline.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Command {
    String name();
    TranslatableText description();
    boolean processArgs();
    boolean documented();
}
