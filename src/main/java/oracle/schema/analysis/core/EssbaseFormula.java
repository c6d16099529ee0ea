/*
 * Splits a formula into operand fields at operator and punctuation characters and records each
 * field's offset and length in the original text. Callers read and replace fields by index, and
 * getConvertedFormula rebuilds the text by splicing fields in from the last to the first. The
 * three arrays are parallel: entry i of each describes the same field.
 */
package oracle.schema.analysis.core;

import java.util.Arrays;

import oracle.schema.analysis.util.ArrayOperations;

public class EssbaseFormula {
	private String formula;
	private String formulaFields[];
	private int fieldPosition[];
	private int fieldSize[];

	public EssbaseFormula(String formula) {
		this.formula = formula;

		// The class holds the range + to /, so '.', ',' and '-' split too; adjacent delimiters
		// yield empty fields.
		formulaFields = formula.split("[\\*+-/,\\(\\)=?:;\\[\\]\\\"]");
		int loc = 0;

		for (int i = 0; i < formulaFields.length; i++) {
			String field = formulaFields[i];
			// A field starting with "else " outside quotes is split after the keyword: " else X"
			// becomes " else" and "X", and the remainder goes to ArrayOperations.pushIntoArray at
			// i + 1.
			if (field.trim().toLowerCase().startsWith("else ")) {
				long quoteCount = formula.substring(0, loc + 2).chars().filter(ch -> ch == '"').count();
				if ((quoteCount % 2) == 0) {// not inside of a string
					int posSplit = field.toLowerCase().indexOf("else ") + 5;
					String field1 = field.substring(0, posSplit - 1);
					String field2 = field.substring(posSplit);

					formulaFields[i] = field1;
					field = field1;
					formulaFields = ArrayOperations.pushIntoArray(formulaFields, i + 1, field2);
				}
			}

			// Adds one for the single delimiter character that split removed after this field.
			loc += field.length() + 1;
		}

		loc = 0;
		int count = 0;

		fieldPosition = new int[formulaFields.length];
		fieldSize = new int[formulaFields.length];

		// Moves non-empty fields to the front, and each empty field still moves loc by one
		// delimiter. Example: "a+(b)" gives "a" at 0 and "b" at 3.
		for (int i = 0; i < formulaFields.length; i++) {
			String field = formulaFields[i];
			if (field == null || field.equals("")) {
				loc++;
				continue;
			}

			fieldPosition[count] = loc;
			fieldSize[count] = field.length();
			formulaFields[count++] = field;

			loc += field.length();
			loc++;
		}

		// Trims the parallel arrays to the fields actually kept.
		if (count > 0 && count < formulaFields.length) {
			formulaFields = Arrays.copyOf(formulaFields, count);
			fieldPosition = Arrays.copyOf(fieldPosition, count);
			fieldSize = Arrays.copyOf(fieldSize, count);
		}
	}

	public String getConvertedFormula() {
		StringBuffer newFormula = new StringBuffer(formula);

		// Going from last to first means a replacement of another length never moves the offsets
		// of fields still to be replaced.
		for (int i = formulaFields.length - 1; i >= 0; i--) {

			int end = fieldPosition[i] + fieldSize[i];
			int start = fieldPosition[i];
			if (end < formula.length() - 1) {
				// When quotes enclose the field, the replaced span widens to cover them, so the
				// new text takes their place.
				if (newFormula.charAt(end) == '\"' && start > 0) {
					if (newFormula.charAt(start - 1) == '\"') {
						end++;
						start--;
					}
				}
			}
			newFormula.replace(start, end, formulaFields[i]);
		}
		return newFormula.toString();
	}

	// Get methods
	public String getFormula() {
		return this.formula;
	}

	public String[] getFormulaFields() {
		// Returns the live array, so editing it changes what getConvertedFormula produces.
		return this.formulaFields;
	}

	public int[] getFieldPosition() {
		return this.fieldPosition;
	}
	// Access/Update methods
	public String getFormulaFields(int id) {
		return this.formulaFields[id];
	}

	/**
	 * Returns the previous field so callers can restore it.
	 */
	public String setFormulaFields(int id, String newField) {
		String oldValue = this.formulaFields[id];
		this.formulaFields[id] = newField;
		return oldValue;
	}

	public int getFieldPosition(int id) {
		return this.fieldPosition[id];
	}
}
