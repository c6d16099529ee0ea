/*
 * Enumerates the kinds of values a column can hold, along with EMPTY, UNKNOWN and OUT_OF_RANGE
 * outcomes.
 */
package oracle.schema.analysis.core;

public enum ColumnType {
	TEXT, INTEGER, FLOAT,
	TIME, DATE, BOOLEAN,
	EMPTY, UNKNOWN, OUT_OF_RANGE;
}
