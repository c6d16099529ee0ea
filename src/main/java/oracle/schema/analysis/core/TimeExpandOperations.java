/*
 * Expands one date value into labels for the hierarchy levels a hint string asks for (y year, q
 * quarter, m month, w week, d day), and derives the smallest calendar step that hint implies. The
 * two dateHierarchyTree overloads run the same letter tests in the same order. The labels built
 * for a value therefore line up with the column-id list built for the same hint.
 */
package oracle.schema.analysis.core;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class TimeExpandOperations {
	/**
	 * Shared formatters that use the default locale: 'y' gives the year, 'MMMM' the full month
	 * name, 'w' the week of year, 'd' the day of month and 'EEE' the short weekday name.
	 */
	private static SimpleDateFormat yearFormat = new SimpleDateFormat("y");
	private static SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
	private static SimpleDateFormat weekFormat = new SimpleDateFormat("w");
	private static SimpleDateFormat dayInMonthFormat = new SimpleDateFormat("d");
	private static SimpleDateFormat dayInWeekFormat = new SimpleDateFormat("EEE");

	// dateHierarchyTree
	// this used when date fields are merged in tree like trees - structure of
	// the tree is provided by hint
	static String[] dateHierarchyTree(Calendar calendar, String hint,
			String originalString) {
		String hierStr = "";
		if (hint.contains("y")) {
			hierStr = hierStr + yearFormat.format(calendar.getTime()) + ";";
		}
		if (hint.contains("q")) {
			// Calendar.MONTH is zero-based, so integer division by 3 groups months into quarters:
			// August is 7, 7/3 = 2, and adding 1 gives Q3.
			hierStr = hierStr + "Q" + ((calendar.get(Calendar.MONTH) / 3) + 1)
					+ ";";
		}
		if (hint.contains("m")) {
			hierStr = hierStr + monthFormat.format(calendar.getTime()) + ";";
		}
		if (hint.contains("w")) {
			hierStr = hierStr + "W" + weekFormat.format(calendar.getTime())
					+ ";";
		}
		// A doubled 'dd' asks for the weekday name.
		if (hint.contains("dd")) {
			hierStr = hierStr + dayInWeekFormat.format(calendar.getTime())
					+ ";";
		}
		// An odd count of 'd' letters asks for the day of month: 'ymd' has one and gives year,
		// month, day; 'ymdd' has two and gives year, month, weekday; 'yddd' gives both the weekday
		// and the day.
		if ((hint.length() - hint.replaceAll("d", "").length()) % 2 == 1) {
			hierStr = hierStr + dayInMonthFormat.format(calendar.getTime())
					+ ";";
		}
		// The original value is appended last, so it becomes the final element after the split.
		hierStr = hierStr + originalString;
		return hierStr.split(";");
	}

	/**
	 * Returns colId followed by one 0 for each level the other overload would emit, using
	 * identical tests, so the list has one more entry than there are levels.
	 */
	static ArrayList<Integer> dateHierarchyTree(String hint, int colId) {
		ArrayList<Integer> hier = new ArrayList<Integer>();
		hier.add(colId);
		if (hint.contains("y")) {
			hier.add(0);
		}
		if (hint.contains("q")) {
			hier.add(0);
		}
		if (hint.contains("m")) {
			hier.add(0);
		}
		if (hint.contains("w")) {
			hier.add(0);
		}
		if (hint.contains("dd")) {
			hier.add(0);
		}
		if ((hint.length() - hint.replaceAll("d", "").length()) % 2 == 1) {
			hier.add(0);
		}
		return hier;
	}

	// getMinimalDateStepType()
	// get minimal date discrete step type from date hint value
	static int getMinimalDateStepType(String hint) {
		// Tests run from finest to coarsest so the smallest level wins: 'ymd' yields a step of one
		// day and 'yq' a step of 3 months.
		if (hint.contains("d")) {
			return Calendar.DATE;
		}
		if (hint.contains("w")) {
			return Calendar.DATE;
		}
		if (hint.contains("m")) {
			return Calendar.MONTH;
		}
		if (hint.contains("q")) {
			return Calendar.MONTH;
		}
		if (hint.contains("y")) {
			return Calendar.YEAR;
		}
		return Calendar.DATE;
	}

	// getMinimalDateStepAmount()
	// get minimal date discrete step amount from date hint value
	static int getMinimalDateStepAmount(String hint) {
		if (hint.contains("d")) {
			return 1;
		}
		if (hint.contains("w")) {
			return 7;
		}
		if (hint.contains("m")) {
			return 1;
		}
		if (hint.contains("q")) {
			return 3;
		}
		if (hint.contains("y")) {
			return 1;
		}
		// With no recognised letter the step falls back to 5 days.
		return 5;
	}

}
