/* Stand-in for ORDS's text values: a plain text (TextImpl) or a secret one (Secrets), read the same way. */
package oracle.dbtools.common;

public interface TextOrTextSecret {
    String getText();
}
