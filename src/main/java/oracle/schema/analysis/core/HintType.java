package oracle.schema.analysis.core;

/**
 * NONE represents undefined - no type was picked up for the column.
 * IGNORE represents a column which should be excluded from mapping.
 * ATTRIBUTE represents attribute type.
 * ALIAS represents alias of a dimension/attribute column.
 * UDA represents text based named set.
 */
public enum HintType {NONE, DIMENSION, ATTRIBUTE, ALIAS, MEASURE, UDA, IGNORE, TIME, BASE,GENERATION,FORMULA,EXPAND,TIME_EXPAND,PARENT,UNKNOWN}
