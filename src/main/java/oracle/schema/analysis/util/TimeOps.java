/*
 * Classifies a span in milliseconds as a day, week, month, quarter or year by testing it against
 * bands built from 23 to 25 hour days, so a span that gained or lost one hour still matches. It
 * also maps a hint string to a typical span, and widens two Calendar dates in place to the edges
 * of the detected period. modifyLastAndFirstDatesOfPeriod tries the bands in the order day, week,
 * month, quarter, year, and the first match decides.
 */
package oracle.schema.analysis.util;

import java.util.Calendar;

public class TimeOps {
	/**
	 * Each of these products fits in an int before widening to long; for example, 25*3600*1000 is
	 * 90,000,000.
	 */
	private static long dayMax    =  25*3600*1000; // 25 h
	private static long dayAvr    =  24*3600*1000; // 24 h
	private static long dayMin    =  23*3600*1000; // 23 h
	private static long weekMax   =   6*dayAvr + dayMax; // 6 days + 25h
	private static long weekMin   =   6*dayAvr + dayMin; // 6 days + 23 h
	private static long monthMax  =  30*dayAvr + dayMax;
	/**
	 * Accepts spans from 27 days 23 h to 30 days 25 h, which covers 28 to 31 day months with one
	 * hour of slack.
	 */
	private static long monthMin  =  27*dayAvr + dayMin;
	private static long quarterMax=  91*dayAvr + dayMax;
	private static long quarterMin=  89*dayAvr + dayMin;
	/**
	 * Unlike the other bands, the year band has no hour of slack: it runs exactly from 365 to 366
	 * days.
	 */
	private static long yearMax   = 366*dayAvr;
	private static long yearMin   = 365*dayAvr;

	public static boolean isDay(long timeStep) {
		if (timeStep <= dayMax && timeStep >= dayMin) {
			return true;
		}
		return false;
	}

	public static boolean isWeek(long timeStep) {
		if (timeStep <= weekMax && timeStep >= weekMin) {
			return true;
		}
		return false;
	}

	public static boolean isMonth(long timeStep) {
		if (timeStep <= monthMax && timeStep >= monthMin) {
			return true;
		}
		return false;
	}

	public static boolean isQuarter(long timeStep) {
		if (timeStep <= quarterMax && timeStep >= quarterMin) {
			return true;
		}
		return false;
	}

	public static boolean isYear(long timeStep) {
		if (timeStep <= yearMax && timeStep >= yearMin) {
			return true;
		}
		return false;	
	}

	
	/**
	 * Letters are tested in the order d, w, m, q, y, and the first one found wins, so "weekday"
	 * returns a day. The midpoints work out to 29.5 days for a month, 91 days for a quarter and
	 * 365.5 days for a year. A null hint throws.
	 */
	public static long getMinimalTimeRangeRequired(String hint){
		if( hint.toLowerCase().contains("d") ){
			return dayAvr;
		} else if( hint.toLowerCase().contains("w") ){
			return dayAvr*7;
		} else if( hint.toLowerCase().contains("m") ){
			return (monthMax+monthMin)/2;
		} else if( hint.toLowerCase().contains("q") ){
			return (quarterMax+quarterMin)/2;
		} else if( hint.toLowerCase().contains("y") ){
			return (yearMax+yearMin)/2;
		}
		return dayAvr;
	}
	
	public static void modifyLastAndFirstDatesOfPeriod(long timeRange, long timeStep, Calendar startDate, Calendar endDate){
		// A span that is zero, negative, day-sized or outside every band leaves both dates
		// unchanged.
		if (timeRange <= 0) return;
		if (!isDay(timeRange)){
			if (isWeek (timeRange)){
				startDate.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				// getMaximum(DAY_OF_WEEK) is 7, which is Calendar.SATURDAY.
				endDate.set(Calendar.DAY_OF_WEEK, endDate.getMaximum(Calendar.DAY_OF_WEEK));
			} else if (isMonth(timeRange)){
				startDate.set(Calendar.DAY_OF_MONTH, 1);
				endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
			} else if (isQuarter(timeRange)){
				// This is the zero-based quarter index. For example, May (4) gives 1, so the start
				// moves to April (3). August (7) gives 2, so the end moves to September (8) and
				// then to its last day, the 30th.
				int sq = startDate.get(Calendar.MONTH)/3;
				startDate.set(Calendar.MONTH, sq*3);
				startDate.set(Calendar.DAY_OF_MONTH, 1);
				int eq = endDate.get(Calendar.MONTH)/3;
				// avoid rolling into the next month when the current day does not exist in the target month
				endDate.set(Calendar.DAY_OF_MONTH, 1);
				endDate.set(Calendar.MONTH, eq*3+2);
				endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
			} else if (isYear (timeRange)){
				startDate.set(Calendar.MONTH, 0);
				startDate.set(Calendar.DAY_OF_MONTH, 1);
				endDate.set(Calendar.MONTH, 11);
				// getMaximum(DAY_OF_MONTH) is 31 for GregorianCalendar, and December has 31 days,
				// so the end lands on December 31.
				endDate.set(Calendar.DAY_OF_MONTH, endDate.getMaximum(Calendar.DAY_OF_MONTH));
			}
		}
	}

}
