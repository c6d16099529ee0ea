/* Stand-in for ORDS's plain text value: a configuration value or a message shown on the command line. */
package oracle.dbtools.common;

public final class TextImpl implements TextOrTextSecret {
    private final String text;

    public TextImpl(String text) {
        this.text = text;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
