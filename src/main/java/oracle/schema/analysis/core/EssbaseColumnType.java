/*
 * Lists the roles a column can take, each with display text. fromValue maps that text back to a
 * role, ignoring case.
 */
package oracle.schema.analysis.core;

public enum EssbaseColumnType {
	GENERATION("Generation"), ATTRIBUTE("Attribute"), MEASURE("Measure"), ALIAS("Alias"), UDA("UDA"), IGNORE(
			"Skip"), FORMULA("Formula");

	private String value;

	EssbaseColumnType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Null, empty or unmatched text gives IGNORE, which also covers "Skip" itself; for example
	 * "measure" gives MEASURE.
	 */
	public static EssbaseColumnType fromValue(String value) {
		if (value == null || value.isEmpty())
			return IGNORE;
		if (value.equalsIgnoreCase("Generation"))
			return GENERATION;
		if (value.equalsIgnoreCase("Attribute"))
			return ATTRIBUTE;
		if (value.equalsIgnoreCase("Alias"))
			return ALIAS;
		if (value.equalsIgnoreCase("UDA"))
			return UDA;
		if (value.equalsIgnoreCase("Measure"))
			return MEASURE;
		if (value.equalsIgnoreCase("Formula"))
			return FORMULA;

		return IGNORE;
	}
}
