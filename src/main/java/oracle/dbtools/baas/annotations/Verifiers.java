/*
 * Runtime-retained annotation on a type that lists the BAASVerifier classes tied to it, so they
 * can be read by reflection.
 */
package oracle.dbtools.baas.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.baas.BAASVerifier;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Verifiers {
    Class<? extends BAASVerifier>[] value();
}
