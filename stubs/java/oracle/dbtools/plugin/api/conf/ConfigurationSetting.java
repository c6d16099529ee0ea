/* Stand-in for the ORDS plug-in API: a setting ORDS knows, registered under its name (see TypeReflections). */
package oracle.dbtools.plugin.api.conf;

public interface ConfigurationSetting {
}
