/*
 * Pairs a column name with a date column category, given directly or parsed from text.
 */
package oracle.schema.analysis.core;

public class HintDatePair {

    public String name;
    public AutoCubeDateDim.DateColumnType type;

    public HintDatePair(String name,AutoCubeDateDim.DateColumnType type) {
        this.name = name;
        this.type = type;
    }

    /**
     * The type goes through stringToType, so unrecognised text stores unKnown instead of failing.
     */
    public HintDatePair(String name, String type) {
        this.name = name;
        this.type = stringToType(type);
    }

    /**
     * Matches case-insensitively against ten spellings, each a constant's name in upper case, so
     * weekRelated gives WeekRelated; any other text gives unKnown, and a null argument throws
     * NullPointerException from toUpperCase.
     */
    static public AutoCubeDateDim.DateColumnType stringToType(String type) {
        switch (type.toUpperCase()) {
            case "DATERELATED":
                return AutoCubeDateDim.DateColumnType.DateRelated;
            case "DAYSINWEEKRELATED":
                return AutoCubeDateDim.DateColumnType.DaysInWeekRelated;
            case "WEEKRELATED":
                return AutoCubeDateDim.DateColumnType.WeekRelated;
            case "QUARTERRELATED":
                return AutoCubeDateDim.DateColumnType.QuarterRelated;
            case "YEARRELATED":
                return AutoCubeDateDim.DateColumnType.YearRelated;
            case "MONTHRELATED":
                return AutoCubeDateDim.DateColumnType.MonthRelated;
            case "DAYSINMONTHRELATED":
                return AutoCubeDateDim.DateColumnType.DaysInMonthRelated;
            case "MONTHSINYEARRELATED":
                return AutoCubeDateDim.DateColumnType.MonthsInYearRelated;
            case "WEEKSINYEARRELATED":
                return AutoCubeDateDim.DateColumnType.WeeksInYearRelated;
            case "QUARTERSINYEARRELATED":
                return AutoCubeDateDim.DateColumnType.QuartersInYearRelated;
            default:
                return AutoCubeDateDim.DateColumnType.unKnown;
        }
    }
}
