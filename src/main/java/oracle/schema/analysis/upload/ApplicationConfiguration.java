/*
 * Holds configuration key names, each paired with the value string it is set to, for hybrid
 * optimized solve order and for partial and complete special character support.
 */
package oracle.schema.analysis.upload;

public class ApplicationConfiguration {
    public static final String HYBRID_SOLVE_ORDER_KEY = "HYBRIDOPTIMIZEDSOLVEORDER";
    public static final String HYBRID_SOLVE_ORDER_VALUE = "TRUE";
    public static final String SPECIAL_CHAR_SUPPORT_KEY = "SpecialCharSupport";
    public static final String SPECIAL_CHAR_SUPPORT_VALUE = "TRUE";
    public static final String SPECIAL_CHAR_COMPLETE_SUPPORT_KEY = "SpecialCharCompleteSupport";
    public static final String SPECIAL_CHAR_COMPLETE_SUPPORT_VALUE ="TRUE";
}
