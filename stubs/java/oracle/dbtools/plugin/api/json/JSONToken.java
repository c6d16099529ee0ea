/* Stand-in for the ORDS plug-in API: one token of a JSON document. */
package oracle.dbtools.plugin.api.json;

public interface JSONToken {
    enum Type { START_OBJECT, END_OBJECT, START_ARRAY, END_ARRAY, PROPERTY_NAME, STRING_VALUE, NUMERIC_VALUE, BOOLEAN_VALUE, NULL_VALUE }

    Type type();
    String propertyName();
    String stringValue();
    Number numberValue();
    boolean booleanValue();
}
