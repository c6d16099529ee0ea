/*
 * Pairs a column name with a HintType, given directly or parsed from a text keyword.
 */
package oracle.schema.analysis.core;

public class HintPair {

    public String name;
    public HintType type;

    public HintPair(String name, HintType type) {
        this.name = name;
        this.type = type;
    }

    public HintPair(String name, String type) {
        this.name = name;
        this.type = stringToType(type);
    }

    /**
     * Case-insensitive; each keyword is the constant's name except DATE, which gives TIME.
     * TIME_EXPAND and PARENT have no keyword, so only the enum constructor sets them; other text
     * gives UNKNOWN rather than NONE, and null throws NullPointerException.
     */
    public static HintType stringToType(String type) {
        switch (type.toUpperCase()) {
            case "DIMENSION":
                return HintType.DIMENSION;
            case "ATTRIBUTE":
                return HintType.ATTRIBUTE;
            case "ALIAS":
                return HintType.ALIAS;
            case "MEASURE":
                return HintType.MEASURE;
            case "UDA":
                return HintType.UDA;
            case "DATE":
                return HintType.TIME;
            case "IGNORE":
                return HintType.IGNORE;
            case "BASE":
                return HintType.BASE;
            case "GENERATION":
                return HintType.GENERATION;
            case "FORMULA":
                return HintType.FORMULA;
            case "EXPAND":
                return HintType.EXPAND;
            case "NONE":
                return HintType.NONE;
            default:
                return HintType.UNKNOWN;
        }
    }
}
