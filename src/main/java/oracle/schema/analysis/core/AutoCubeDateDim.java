/*
 * Classifies the columns of one table as date levels (day, week, month, quarter, year and their
 * cyclic variants). If those columns form a usable hierarchy, it rewrites the generation list and
 * attributes at slot 1 of the shared AutoCubeData. The constructor derives a base distinct count
 * and checks whether a DATE column steps by month, quarter or year, then sets a distinct-count
 * range for each level. A column gets a type by a vote over count-distinct, name and semantic-type
 * tests. reAnalyzeForDateDim logs every column's votes, picks the best column per level, chains
 * them by one-to-many relations and merges the chain back, or marks the table as failed.
 */
package oracle.schema.analysis.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.semanticTypes.ColumnDataAttribute;
import oracle.schema.analysis.util.GlobalEnv;
import oracle.schema.analysis.util.WordDistance;

/**
 * Holds per-table state: the level ranges come from the constructor and the chosen level ids from
 * getAllGens. The constructor must run before any classification, and the ids stay set after
 * reAnalyzeForDateDim returns.
 */
public class AutoCubeDateDim {
	/**
	 * Shared analysis state that this class reads from and that mergeGenToAutoCubeData and
	 * reAnalyzeForDateDimGens write to.
	 */
	AutoCubeData autoCubeData = null;
	/**
	 * Read once per instance; it swaps the weights for name-like and id-like column names in
	 * gradeForGen.
	 */
	boolean preferName = GlobalEnv.getBoolean("preferNames");
	
	/**
	 * Substring hints per type. One word can serve several types, so "month" feeds both
	 * MonthRelated and MonthsInYearRelated, and the count tests must tell them apart. Any header
	 * containing "name" passes the name vote for DaysInWeekRelated. isExactNameMatch uses the same
	 * list for whole-name equality.
	 */
	private static final ArrayList<HintDatePair> namesContainsList = new ArrayList<HintDatePair> (Arrays.asList(
				new HintDatePair("date", DateColumnType.DateRelated),
				new HintDatePair("day", DateColumnType.DateRelated),				
				new HintDatePair("day", DateColumnType.DaysInWeekRelated),
				new HintDatePair("name", DateColumnType.DaysInWeekRelated),
				new HintDatePair("week", DateColumnType.WeekRelated),
				new HintDatePair("month", DateColumnType.MonthRelated),	
				new HintDatePair("month", DateColumnType.MonthsInYearRelated),
				new HintDatePair("quarter", DateColumnType.QuarterRelated),
				new HintDatePair("qtr", DateColumnType.QuarterRelated),
				new HintDatePair("qter", DateColumnType.QuarterRelated),				
				new HintDatePair("quarter", DateColumnType.QuartersInYearRelated),
				new HintDatePair("qtr", DateColumnType.QuartersInYearRelated),
				new HintDatePair("qter", DateColumnType.QuartersInYearRelated),
				new HintDatePair("hour", DateColumnType.HourRelated),
				new HintDatePair("minute", DateColumnType.MinuteRelated),
				new HintDatePair("second", DateColumnType.SecondRelated),
				new HintDatePair("timestamp", DateColumnType.TimeStampRelated),
				new HintDatePair("half_year", DateColumnType.HalfYearRelated),
				new HintDatePair("year", DateColumnType.YearRelated),
				new HintDatePair("time", DateColumnType.TimeRelated)
			));
						
	/**
	 * Distinct count of the base level: the value count of a single key column, otherwise the row
	 * count.
	 */
	private int baseCd = 0;
	/**
	 * The Top/Bot pairs are inclusive distinct-count ranges a column must fall in to pass the
	 * count vote for that level; a pair with Top below Bot turns the level off.
	 */
	private int weekTop = 0;
	private int weekBot = 0;
	private int monthTop = 0;
	private int monthBot = 0;
	private int quarterTop = 0;
	private int quarterBot = 0;
	private int yearTop = 0;
	private int yearBot = 0;
	
	/**
	 * One day in milliseconds. It scales the step windows in checkBaseLevel and is the fallback
	 * step of getTimeStepFromData.
	 */
	private static final long milisInDay = 24 * 60 * 60 * 1000l;
	private static final int daysInWeek = 7;
	/**
	 * The 28 and 31 day bounds serve both as the monthly step window and as the days-in-month
	 * distinct-count range.
	 */
	private static final int daysInMonthTop = 31;
	private static final int daysInMonthBot = 28;
	private static final int weeksInYearBot = 52;
	private static final int weeksInYearTop = 53;
	private static final int monthsInYear = 12;
	private static final int quartersInYear = 4;
	private static final int minutesInHour = 60;
	private static final int hoursInDay = 24;
	private static final int secondsInMinute = 60;
	
	
	/**
	 * Column ids picked per level by getAllGens; 0 means no column yet, since columns are numbered
	 * from 1.
	 */
	private int dateId = 0;
	private int weekId = 0;
	private int monthId = 0;
	private int quarterId = 0;
	private int yearId = 0;
	/**
	 * Day unless checkBaseLevel finds a DATE column at base cardinality that steps monthly,
	 * quarterly or yearly.
	 */
	private GenerationLevel baseLevel;
	/**
	 * Characters that seperatorCount treats as separators in a date format pattern.
	 */
	static String seperators = "-/ :";
	
	AutoCubeDateDim(AutoCubeData autoCubeData) {
		this.autoCubeData = autoCubeData;
		
		// A composite or absent key falls back to the row count as the base cardinality.
		if(autoCubeData.PKColumnId.length == 1) {
			baseCd = autoCubeData.uniqCount[autoCubeData.PKColumnId[0]];
		} else {
			baseCd = (int)autoCubeData.getNr();
		}
		
		// set all level tops and bottoms
		baseLevel = checkBaseLevel(baseCd);
		
		// weeks hold seven days each
		weekTop = ((baseCd + (daysInWeek - 1)) / daysInWeek) + 1;
		weekBot = baseCd / daysInWeek;
		
		// months hold between 30 and 31 days
		monthTop = (baseCd + 29) / 30;
		monthBot = baseCd / daysInMonthTop;
		
		// With a monthly base such as baseCd 36, months become 34..37 and quarters 11..14, and
		// weekTop below weekBot leaves no week range.
		if(baseLevel == GenerationLevel.Month) {
			// month can vary a bit in number of days
			monthTop = (int)(baseCd * 1.03);
			monthBot = (int)(baseCd * 0.97);
			
			// no week level above a month base
			weekTop = weekBot - 1;
		}
		
		// quarters hold three months each
		quarterTop = ((monthTop + 2) / 3) + 1;
		quarterBot = monthBot / 3;
		
		// A quarterly base keeps ±3% around baseCd for quarters and empties the month and week
		// ranges, so only year counts can still match above it.
		if(baseLevel == GenerationLevel.Quarter) {
			// quarters vary in months now
			quarterTop = (int)(baseCd * 1.03);
			quarterBot = (int)(baseCd * 0.97);
			
			// no month or week level above a quarter base
			monthTop = monthBot - 1;
			weekTop = weekBot - 1;
		}
		
		// years hold four quarters each
		yearTop = ((quarterTop + (quartersInYear - 1)) / quartersInYear) + 1;
		yearBot = quarterBot / quartersInYear;
		
		// A yearly base empties every range below year; only year counts within ±3% of baseCd
		// still pass.
		if(baseLevel == GenerationLevel.Year) {
			// year counts will vary now
			yearTop = (int)(baseCd * 1.03);
			yearBot = (int)(baseCd * 0.97);
			
			// no quarter, month or week level above a year base
			quarterTop = quarterBot - 1;
			monthTop = monthBot - 1;
			weekTop = weekBot - 1;
		}		
	}
	
	/**
	 * Scans columns from 1 and stops at the first DATE column whose distinct count equals baseCd.
	 * Its median step is matched against windows of 28–31, 84–93 and 336–372 days. A step outside
	 * all windows, or no such column, leaves Day.
	 */
	private GenerationLevel checkBaseLevel(int baseCd) {
		GenerationLevel level = GenerationLevel.Day;
		int cId = 1;
		while (cId <= autoCubeData.nf) {
			if(autoCubeData.uniqCount[cId] == baseCd && autoCubeData.getColumnType(cId).equals("DATE")) {
				long step = getTimeStepFromData(cId);
				if(step >= (daysInMonthBot * milisInDay) && step <= (daysInMonthTop * milisInDay)) {
					level = GenerationLevel.Month;
				} else if (step >= (84 * milisInDay) && step <= (93 * milisInDay)){
					level = GenerationLevel.Quarter;
				} else if(step >= (336 * milisInDay) && step <= (372 * milisInDay)) {
					level = GenerationLevel.Year;
				}
				break;
			}
			cId++;
		}
		return level;
	}
	
	/**
	 * Returns the median gap in milliseconds between the sorted distinct values of a date column,
	 * or one day if no pattern can be built or fewer than two values parse.
	 */
	private long getTimeStepFromData(int cId) {
		ColumnDataAttribute cda = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
		String fmt = cda.getCDDF(); // date time format

		// If no format is stored yet, format detection runs and the attribute is fetched again.
		if(fmt == null) {
			// detect the format first
			autoCubeData.tableFormatScanner.saxExcelAnalysis.checkDateTimeSemanticType(cId);
			cda = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
			fmt = cda.getCDDF();
		}
		// convert Oracle Style to Java style
		fmt = fmt.replace("HH24", "HH");
		fmt = fmt.replace("YYYY", "yyyy");
		fmt = fmt.replace("DD", "dd");
		fmt = fmt.replace("MI", "mm");
		System.out.println(fmt);
		SimpleDateFormat df = null;
		try {
			df = new SimpleDateFormat(fmt);
		} catch (Exception e) {
			e.printStackTrace();
			return milisInDay; // one day 
		}

		Date d = null;
		long milis = 0;
		ArrayList<Long> arr = new ArrayList<Long>();
		// Parses each distinct value of the column. Values that fail to parse are printed and
		// skipped, so the median rests on the parsable ones only.
		for(String val : autoCubeData.columnsValues[cId].keySet()) {
			try {
				d = df.parse(val);
				milis = d.getTime();
				arr.add(milis);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		Collections.sort(arr);
		
		// create all diffs
		for(int i = 1; i < arr.size();i++) {
			milis = arr.get(i -1);
			arr.set(i -1, arr.get(i) - milis);
		}
		
		// the last entry is still a time value, not a diff
		if(!arr.isEmpty()) {
			arr.remove(arr.size() - 1);
		}
		// Gaps 28, 31, 31 sort with the median at index 1, which is 31 days. An even count picks
		// the upper middle.
		Collections.sort(arr);
		
		// select the median of the diffs
		return (arr.size() == 0) ? milisInDay : arr.get(arr.size() / 2);

	}

	
	/**
	 * Logs each column with every type test it passes, unlike getTypeOfDateDimColumn, which keeps
	 * only the first. The result comes solely from reAnalyzeForDateDimGens.
	 */
	boolean reAnalyzeForDateDim() {
		AnalysisLogger.log("Table: " + autoCubeData.getTableName());
		for(int cId = 1;cId <= autoCubeData.nf;cId++) {
			String type = "";
			// A single key column is tagged isPK; either column of a two-column key is tagged
			// isCPK.
			if(autoCubeData.PKColumnId.length == 1 && cId == autoCubeData.PKColumnId[0]) {
				type += " isPK";
			} else if(autoCubeData.PKColumnId.length == 2 && (cId == autoCubeData.PKColumnId[0] || cId == autoCubeData.PKColumnId[1])) {
				type += " isCPK";
			}
			if(isDateRelated(cId)) {
				type += " isDateRelated";
			}
			
			if(isWeekRelated(cId)) {
				type += " isWeekRelated";
			}
			
			if(isMonthRelated(cId)) {
				type += " isMonthRelated";
			}
			
			if(isQuarterRelated(cId)) {
				type += " isQuarterRelated";
			}
			
			if(isYearRelated(cId)) {
				type += " isYearRelated";
			}
			
			if(isDaysInWeekRelated(cId)) {
				type += " isDaysInWeekRelated";
			}
			
			if(isDaysInMonthRelated(cId)) {
				type += " isDaysInMonthRelated";
			}
			
			if(isWeeksInYearRelated(cId)) {
				type += " isWeeksInYearRelated";
			}
			
			if(isMonthsInYearRelated(cId)) {
				type += " isMonthsInYearRelated";
			}
			
			if(isQuartersInYearRelated(cId)) {
				type += " isQuartersInYearRelated";
			}
			
			if(isTimeStampRelated(cId)) {
				type += " isTimeStampRelated";
			}
			
			if(isHourRelated(cId)) {
				type += " isHourRelated";
			}
			
			if(isMinuteRelated(cId)) {
				type += " isMinuteRelated";
			}
			
			if(isSecondRelated(cId)) {
				type += " isSecondRelated";
			}
			
			if(isHalfYearRelated(cId)) {
				type += " isHalfYearRelated";
			}
			
			// The column's distinct count ends the log entry, since most votes depend on it.
			type += "(" + autoCubeData.uniqCount[cId] + ")";
			AnalysisLogger.log("Column(" + cId + ") " + autoCubeData.headerText.get(cId) + type);
		}
		return reAnalyzeForDateDimGens();
	}
	
	

	/**
	 * getAllGens must run first because putGensInGen reads the level ids it sets. The new chain is
	 * rejected if it has one entry or is more than two shorter than the list at slot 1. For
	 * example, an old size of 5 rejects a new size of 2 but accepts 3.
	 */
	private boolean reAnalyzeForDateDimGens() {
		getAllGens();
		ArrayList<Integer> gen = putGensInGen();
		int oldSize = autoCubeData.dimGenColumns.get(1).size();
		if((gen == null) || (gen.size() < (oldSize - 2)) || (gen.size() == 1)) {
			// old date dim entry was better or same ... so no new one
			AnalysisLogger.log(autoCubeData.getTableName() + " did not match standard date template");
			autoCubeData.wasAnalyzedForDateDimAndFailed = true;
			return false;
		}
		mergeGenToAutoCubeData(gen);		
		return true;
	}

	/**
	 * Gen is ordered base first, top last, so both passes walk from the top down and an attribute
	 * goes to the highest level it fits. Pass one assigns columns by one-to-many relation. Pass
	 * two attaches leftover extreme columns by type.
	 */
	private void mergeGenToAutoCubeData(final ArrayList<Integer> gen) {
		ArrayList<Integer> att = new ArrayList<Integer>();
		boolean [] assigned = new boolean[autoCubeData.nf + 1];
		
		// assign o2m relations
		for(int g = gen.size() - 1; g >= 0; g--) {
			int gId = gen.get(g);
			// if gId was an alias -> it is not any more
			if(autoCubeData.wasAlias[gId] != 0) {
				// update all references to the new alias
				int oldGId = autoCubeData.wasAlias[gId];
				for (int cId = 1; cId <= autoCubeData.nf; cId++) {
					if(autoCubeData.wasAlias[cId] == oldGId && cId != gId) {
						autoCubeData.wasAlias[cId] = gId;
					}
				}
				
				// remove old alias
				autoCubeData.wasAlias[gId] = 0;
				autoCubeData.wasAlias[oldGId] = gId;
			}
			
			// A generation column is marked assigned and takes no parent attribute (0).
			assigned[gId] = true;
			autoCubeData.attribute[gId] = 0;
			for(int cId = 1; cId <= autoCubeData.nf; cId++) {
				// Removed columns and any generation column are never made attributes.
				if(assigned[cId] || autoCubeData.remove[cId] || gen.contains(cId)) {
					continue; // assigned or appears anywhere in gens
				}
				
				if(o2mOro2o(cId, gId)) {
					assigned[cId] = true;
					autoCubeData.attribute[cId] = gId;
					att.add(cId);
				}
			}
		}
		
		// Second chance for columns no level claimed by relation: extreme columns whose type
		// mayRelateTo accepts, other than the first key column.
		for(int g = gen.size() - 1; g >= 0; g--) {
			int gId = gen.get(g);
			for(int cId = 1; cId <= autoCubeData.nf; cId++) {
				if(assigned[cId] || autoCubeData.remove[cId] || gen.contains(cId) || att.contains(cId)) {
					continue; // assigned
				}
				
				if(autoCubeData.extreme[cId] && mayRelateTo(cId,  gId) && autoCubeData.PKColumnId[0] != cId) {
					assigned[cId] = true;
					autoCubeData.attribute[cId] = gId;
					att.add(cId);
				} else if(autoCubeData.PKColumnId.length == 1 && gId == autoCubeData.PKColumnId[0]) {
					// nothing to do
				} else {
					System.out.println("no match for " + autoCubeData.headerText.get(cId) + "(" + cId + ")");
				}
			}
		}
		
		// Replaces slot 1 of both lists, the same slot whose old size reAnalyzeForDateDimGens
		// compared against.
		autoCubeData.dimGenColumns.set(1, gen);
		autoCubeData.attr.set(1, att);
	}

	/**
	 * Decides by type whether a column can sit under a generation. It needs no more distinct
	 * values than the generation. A column of unknown type is always rejected. Equal types pass.
	 * Any generation accepts a months-in-year or quarters-in-year column. A month or quarter
	 * generation accepts any known type.
	 */
	private boolean mayRelateTo(int cId, int gId) {
		DateColumnType cType = getTypeOfDateDimColumn(cId);
		DateColumnType gType = getTypeOfDateDimColumn(gId);
		if(autoCubeData.uniqCount[cId] > autoCubeData.uniqCount[gId]) {
			// cId more values than gId
			return false;
		}
		if((cType == DateColumnType.unKnown && gType != cType) || (gType == DateColumnType.unKnown && gType == cType)) {
			return false;
		}
		
		if(gType == cType) {
			return true;
		}
		
		if(gType == DateColumnType.MonthRelated || cType == DateColumnType.MonthsInYearRelated) {
			return true;
		}
		
		if(gType == DateColumnType.QuarterRelated || cType == DateColumnType.QuartersInYearRelated) {
			return true;
		}
		
		// all other relationships are forbidden
		return false;
	}

	/**
	 * Builds the chain base first, coarsest last, starting from the highest level found. Year with
	 * quarter, month and date all linked by o2m[coarser][finer] gives [key, date, month, quarter,
	 * year].
	 */
	private ArrayList<Integer> putGensInGen() {
		ArrayList<Integer> gen = new ArrayList<>();
		// always add a single column PK to the gen list
		if(autoCubeData.PKColumnId.length == 1) {
			gen.add(autoCubeData.PKColumnId[0]);
		}
		
		if(yearId > 0) {
			// A quarter is also accepted under an extreme year column without a direct
			// year-to-quarter link, as long as quarter links to month.
			if(quarterId > 0 && (autoCubeData.o2m[yearId][quarterId] || (autoCubeData.extreme[yearId] && monthId > 0 && autoCubeData.o2m[quarterId][monthId] ))) {
				if(monthId > 0 && autoCubeData.o2m[quarterId][monthId]) {
					if (dateId > 0 && autoCubeData.o2m[monthId][dateId]) {
						gen.add(dateId);
					}
					gen.add(monthId);
				}
				gen.add(quarterId);
			} else if(monthId > 0 && autoCubeData.o2m[yearId][monthId]) {
				if (dateId > 0 && autoCubeData.o2m[monthId][dateId]) {
					gen.add(dateId);
				}
				gen.add(monthId);
			} else if(weekId > 0 && autoCubeData.o2m[yearId][weekId]) {
				if (dateId > 0 && autoCubeData.o2m[monthId][dateId]) {
					gen.add(dateId);
				}
				gen.add(weekId);
			} 
			gen.add(yearId);
		} else if(quarterId > 0){
			if(monthId > 0 && autoCubeData.o2m[quarterId][monthId]) {
				if (dateId > 0 && autoCubeData.o2m[monthId][dateId]) {
					gen.add(dateId);
				}
				gen.add(monthId);
			}
			gen.add(quarterId);
		} else if (monthId > 0 && autoCubeData.o2m[yearId][monthId]) {
			if (dateId > 0 && autoCubeData.o2m[monthId][dateId]) {
				gen.add(dateId);
			}
			gen.add(monthId);
		} else if(weekId > 0 && autoCubeData.o2m[yearId][weekId]) {
			if (dateId > 0 && autoCubeData.o2m[monthId][dateId]) {
				gen.add(dateId);
			}
			gen.add(weekId);
		}
		
		// remove multi unique levels if the second contains the same number of uniques as the first level
		if(gen.size() > 1 && autoCubeData.uniqCount[gen.get(1)] == autoCubeData.uniqCount[gen.get(0)]) {
			gen.remove(0);
			if(gen.size() > 1 && autoCubeData.uniqCount[gen.get(1)] == autoCubeData.uniqCount[gen.get(0)]) {
				gen.remove(0);
			}
		}
		return gen;
	}

	/**
	 * Both true cases need o2m[gId][cId] to be false, so the result equals !o2m[gId][cId]:
	 * anything except gId one-to-many cId is accepted.
	 */
	private boolean o2mOro2o(int cId, int gId) {
		if((autoCubeData.o2m[cId][gId] && !autoCubeData.o2m[gId][cId]) || (!autoCubeData.o2m[cId][gId] && !autoCubeData.o2m[gId][cId])) {
			return true;
		}
		return false;
	}

	/**
	 * Types each column by first match and keeps one best column per level. Grades read the ids
	 * chosen so far, so the outcome can depend on column order.
	 */
	private void getAllGens() {
		for(int cId = 1; cId <= autoCubeData.nf;cId++) {
			switch(getTypeOfDateDimColumn(cId)) {
			case DateRelated:
				dateId = getDateBetterMatch(dateId, cId);
				break;
			case WeekRelated:
				weekId = getWeekBetterMatch(weekId, cId);
				break;
			case MonthRelated:
				monthId = getMonthBetterMatch(monthId, cId);
				break;
			case QuarterRelated:
				quarterId = getQuarterBetterMatch(quarterId, cId);
				break;
			case YearRelated:
				yearId = getYearBetterMatch(yearId, cId);
				break;
			default:
				// other types are not used as generations
				break;
			}
		}
	}
	
	/**
	 * The first candidate wins by default. Later ones must grade strictly higher, so ties keep the
	 * current best. A +3 bonus goes to columns with under 10% separator values, under 10%
	 * non-digit values, a mean between 3.6 and 4.4 and a standard deviation below 1.
	 */
	private int getYearBetterMatch(int currBest, int cId) {
		if (currBest <= 0) {
			return cId;
		}
		ColumnDataAttribute cdaCId = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
		ColumnDataAttribute cdaCurrBest = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(currBest);
		double grdCId = gradeForGen(cId);
		if (cdaCId.getValsWithSeperators() < (0.1 * (double) cdaCId.getValCnt())
				&& cdaCId.getMean() > 3.6 && cdaCId.getMean() < 4.4 && cdaCId.getStdDev() < 1
				&& cdaCId.getValsWithNonDigits() < (0.1 * (double) cdaCId.getValCnt())) {
			grdCId += 3;
		}
		double grdCurrBest = gradeForGen(currBest);
		if (cdaCurrBest.getValsWithSeperators() < (0.1 * (double) cdaCurrBest.getValCnt())
				&& cdaCurrBest.getMean() > 3.6 && cdaCurrBest.getMean() < 4.4 && cdaCurrBest.getStdDev() < 1
				&& cdaCurrBest.getValsWithNonDigits() < (0.1 * (double) cdaCurrBest.getValCnt())) {
			grdCurrBest += 3;
		}
		return (grdCId > grdCurrBest) ? cId : currBest;
	}	

	/**
	 * Same comparison; the +3 bonus needs over 90% of values with quarter marks.
	 */
	private int getQuarterBetterMatch(int currBest, int cId) {
		if (currBest <= 0) {
			return cId;
		}
		ColumnDataAttribute cdaCId = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
		ColumnDataAttribute cdaCurrBest = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(currBest);
		double grdCId = gradeForGen(cId);
		if(cdaCId.getValsWithQtrs() > 0.9 * cdaCId.getValCnt()) {
			grdCId += 3;
		}
		double grdCurrBest = gradeForGen(currBest);
		if(cdaCurrBest.getValsWithQtrs() > 0.9 * cdaCurrBest.getValCnt()) {
			grdCurrBest += 3;
		}
		return (grdCId > grdCurrBest) ? cId : currBest;
	}	
	
	/**
	 * Same comparison; the +3 bonus needs over 90% of values with exactly one separator.
	 */
	private int getMonthBetterMatch(int currBest, int cId) {
		if (currBest <= 0) {
			return cId;
		}
		ColumnDataAttribute cdaCId = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
		ColumnDataAttribute cdaCurrBest = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(currBest);
		double grdCId = gradeForGen(cId);
		if(cdaCId.getValsWithOneSeperators() > 0.9 * cdaCId.getValCnt()) {
			grdCId += 3;
		}
		double grdCurrBest = gradeForGen(currBest);
		if(cdaCurrBest.getValsWithOneSeperators() > 0.9 * cdaCurrBest.getValCnt()) {
			grdCurrBest += 3;
		}
		return (grdCId > grdCurrBest) ? cId : currBest;
	}	
		
	/**
	 * Same comparison; the +3 bonus needs over 90% of values with week marks.
	 */
	private int getWeekBetterMatch(int currBest, int cId) {
		if (currBest <= 0) {
			return cId;
		}
		ColumnDataAttribute cdaCId = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
		ColumnDataAttribute cdaCurrBest = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(currBest);
		double grdCId = gradeForGen(cId);
		if(cdaCId.getValsWithWeeks() > 0.9 * cdaCId.getValCnt()) {
			grdCId += 3;
		}
		double grdCurrBest = gradeForGen(currBest);
		if(cdaCurrBest.getValsWithWeeks() > 0.9 * cdaCurrBest.getValCnt()) {
			grdCurrBest += 3;
		}
		return (grdCId > grdCurrBest) ? cId : currBest;
	}
		
	/**
	 * Same comparison; the +3 bonus needs over 90% of values with separators.
	 */
	private int getDateBetterMatch(int currBest, int cId) {
		if (currBest <= 0) {
			return cId;
		}
		ColumnDataAttribute cdaCId = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
		ColumnDataAttribute cdaCurrBest = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(currBest);
		double grdCId = gradeForGen(cId);
		if(cdaCId.getValsWithSeperators() > 0.9 * cdaCId.getValCnt()) {
			grdCId += 3;
		}
		double grdCurrBest = gradeForGen(currBest);
		if(cdaCurrBest.getValsWithSeperators() > 0.9 * cdaCurrBest.getValCnt()) {
			grdCurrBest += 3;
		}
		return (grdCId > grdCurrBest) ? cId : currBest;
	}
		
	
	// grade by commonly used names and other info
	private double gradeForGen(int colId) {
		// With preferNames off, name weight is 0 and id weight 2: BASE scores 3, GENERATION 2, and
		// an id suffix adds 2. With it on, BASE scores 1.5, GENERATION 1, TEXT adds 0.3, "_name"
		// 4.5, "_desc" 3, an id suffix −1 and any other name 3.3. So a TEXT "month_name"
		// GENERATION column grades 5.8 before common names.
		String name = autoCubeData.headerText.get(colId).toLowerCase();
		double grade = 0;
		double grade4Name = preferName ? 3 : 0;
		double grade4Id = preferName ? -1 : 2;
		HintType type = autoCubeData.tableFormatScanner.hint[colId].getTypeVocabularyHint(colId);
		if(type == HintType.BASE) {
			grade = Math.abs(3 * grade4Id / 2);
		}
		if(type == HintType.GENERATION) {
			grade = Math.abs(grade4Id);
		}
		if(autoCubeData.columnTypes[colId] == ColumnType.TEXT) {
			grade += grade4Name * 0.1;
		}
		// Only the first matching ending counts. "key" has no underscore, so any name ending in
		// key gets the id weight.
		if(name.endsWith("_name")) {
			grade += grade4Name * 1.5;
		} else if(name.endsWith("_desc")) {
			grade += grade4Name * 1.0;
		} else if(name.endsWith("_id")){
			grade += grade4Id * 1.0;
		} else if(name.endsWith("_id1")) {
			grade += grade4Id * 1.0;
		} else if(name.endsWith("_id2")) {
			grade += grade4Id * 1.0;
		} else if(name.endsWith("_sk")) {
			grade += grade4Id * 1.0;
		} else if(name.endsWith("_pk")) {
			grade += grade4Id * 1.0;
		} else if(name.endsWith("_fk")){
			grade += grade4Id * 1.0;
		} else if(name.endsWith("_seq")) {
			grade += grade4Id * 1.0;
		} else if(name.endsWith("key")){
			grade += grade4Id * 1.0;
		} else {
			grade += grade4Name * 1.1;
		}
		
		grade += gradeCommonNames(colId);
		return grade;
	}
	

	/**
	 * Adds the WordDistance value against the chosen date column, and one minus it against the
	 * chosen week, month, quarter and year columns. It is 0 while no level is chosen, and a
	 * candidate can be compared with itself.
	 */
	private double gradeCommonNames(int colId) {
		String name = autoCubeData.headerText.get(colId);
		double grade = 0;
		if (dateId > 0) {
			grade += WordDistance.getDist(name, autoCubeData.headerText.get(dateId));
		}
		if (weekId > 0) {
			grade += 1.0 - WordDistance.getDist(name, autoCubeData.headerText.get(weekId));
		}
		if (monthId > 0) {
			grade += 1.0 - WordDistance.getDist(name, autoCubeData.headerText.get(monthId));
		}
		if (quarterId > 0) {
			grade += 1.0 - WordDistance.getDist(name, autoCubeData.headerText.get(quarterId));
		}
		if (yearId > 0) {
			grade += 1.0 - WordDistance.getDist(name, autoCubeData.headerText.get(yearId));
		}
		return grade;
	}

	
	/**
	 * Readable label of the type from getTypeOfDateDimColumn; types it does not produce fall to
	 * unKnown.
	 */
	public String getStringTypeOfDateDimColumn(int cId) {
		DateColumnType type = getTypeOfDateDimColumn(cId);
		String res = null;
		
		switch(type) {
		case TimeStampRelated:
			res = "TimeStamp";
			break;
		case DateRelated:
			res = "Date";
			break;
		case WeekRelated:
			res = "Week";
			break;
		case MonthRelated:
			res = "Month";
			break;
		case QuarterRelated:
			res = "Quarter";
			break;
		case YearRelated:
			res = "Year";
			break;
		case DaysInWeekRelated:
			res = "DaysInWeek";
			break;
		case DaysInMonthRelated:
			res = "DaysInMonth";
			break;
		case WeeksInYearRelated:
			res = "WeeksInYear";
			break;
		case MonthsInYearRelated:
			res = "MonthsInYear";
			break;
		case QuartersInYearRelated:
			res = "QuartersInYear";
			break;
		case HourRelated:
			res = "Hour";
			break;
		case MinuteRelated:
			res = "Minute";
			break;
		case SecondRelated:
			res = "Second";
			break;
		case HalfYearRelated:
			res = "HalfYear";
			break;
		case unKnown:
		default:
			res = "unKnown";
		}
		return res;
	}
		
	/**
	 * Upper-case level keywords for the same types, with UNKNOWN as the fallback.
	 */
	public String getStringOAVTypeOfDateDimColumn(int cId) {
		DateColumnType type = getTypeOfDateDimColumn(cId);
		String res = null;
		
		switch(type) {
		case TimeStampRelated:
			res = "TIME_STAMP";
			break;
		case DateRelated:
			res = "DAYS";
			break;
		case WeekRelated:
			res = "WEEKS";
			break;
		case MonthRelated:
			res = "MONTHS";
			break;
		case QuarterRelated:
			res = "QUARTERS";
			break;
		case YearRelated:
			res = "YEARS";
			break;
		case DaysInWeekRelated:
			res = "DAYS_IN_WEEK";
			break;
		case DaysInMonthRelated:
			res = "DAY_IN_MONTH";
			break;
		case WeeksInYearRelated:
			res = "WEEK_IN_YEAR";
			break;
		case MonthsInYearRelated:
			res = "MONTH_IN_YEAR";
			break;
		case QuartersInYearRelated:
			res = "QUARTER_IN_YEAR";
			break;
		case HourRelated:
			res = "HOURS";
			break;
		case MinuteRelated:
			res = "MINUTES";
			break;
		case SecondRelated:
			res = "SECONDS";
			break;
		case HalfYearRelated:
			res = "HALF_YEARS";
			break;
		case unKnown:
		default:
			res = "UNKNOWN";
		}
		return res;
	}		
	
	/**
	 * Tests in fixed order and returns the first that passes, so precedence decides overlaps: a
	 * column passing both the month and months-in-year votes is MonthRelated. A single key column
	 * is typed as date regardless of its data.
	 */
	private DateColumnType getTypeOfDateDimColumn(int cId) {
		DateColumnType type;
		
		if(autoCubeData.PKColumnId.length == 1 && cId == autoCubeData.PKColumnId[0]) {
			type = DateColumnType.DateRelated; // should be
		} else if (isDateRelated(cId)) {
			type = DateColumnType.DateRelated;
		} else if (isWeekRelated(cId)) {
			type = DateColumnType.WeekRelated;
		} else if (isMonthRelated(cId)) {
			type = DateColumnType.MonthRelated;
		} else if (isQuarterRelated(cId)) {
			type = DateColumnType.QuarterRelated;
		} else if (isYearRelated(cId)) {
			type = DateColumnType.YearRelated;
		} else if (isHalfYearRelated(cId)) {
			type = DateColumnType.HalfYearRelated;
		} else if (isDaysInWeekRelated(cId)) {
			type = DateColumnType.DaysInWeekRelated;
		} else if (isDaysInMonthRelated(cId)) {
			type = DateColumnType.WeeksInYearRelated;
		} else if (isWeeksInYearRelated(cId)) {
			type = DateColumnType.WeeksInYearRelated;
		} else if (isMonthsInYearRelated(cId)) {
			type = DateColumnType.MonthsInYearRelated;
		} else if (isQuartersInYearRelated(cId)) {
			type = DateColumnType.QuartersInYearRelated;
		} else if (isTimeStampRelated(cId)) {
			type = DateColumnType.TimeStampRelated;
		} else if (isHourRelated(cId)) {
			type = DateColumnType.HourRelated;
		} else if (isMinuteRelated(cId)) {
			type = DateColumnType.MinuteRelated;
		} else if (isSecondRelated(cId)) {
			type = DateColumnType.SecondRelated;
		} else {
			type = DateColumnType.unKnown;
		}
		return type;
	}

	/**
	 * Each is* test passes when at least two of its votes agree.
	 */
	private boolean isQuartersInYearRelated(int cId) {
		return twoOfThree(isQuartersInYearRelatedByCountDistinct(cId), isQuartersInYearRelatedByName(cId), isQuartersInYearRelatedBySemanticType(cId));
	}

	private boolean isMonthsInYearRelated(int cId) {
		return twoOfThree(isMonthsInYearRelatedByCountDistinct(cId), isMonthsInYearRelatedByName(cId), isMonthsInYearRelatedBySemanticType(cId));
	}

	private boolean isWeeksInYearRelated(int cId) {
		return twoOfThree(isWeeksInYearRelatedByCountDistinct(cId), isWeeksInYearRelatedByName(cId), isWeeksInYearRelatedBySemanticType(cId));
	}

	private boolean isDaysInMonthRelated(int cId) {
		return twoOfThree(isDaysInMonthRelatedByCountDistinct(cId), isDaysInMonthRelatedByName(cId), isDaysInMonthRelatedBySemanticType(cId));
	}

	private boolean isDaysInWeekRelated(int cId) {
		return twoOfThree(isDaysInWeekRelatedByCountDistinct(cId), isDaysInWeekRelatedByName(cId), isDaysInWeekRelatedBySemanticType(cId));
	}

	/**
	 * Year and month get a fourth vote from exact-name equality. A header named exactly "year" or
	 * "month" earns two votes from its name alone and passes without count or format evidence.
	 */
	private boolean isYearRelated(int cId) {
		return twoOfFour(isYearRelatedByCountDistinct(cId), isYearRelatedByName(cId), isYearRelatedByExactName(cId), isYearRelatedBySemanticType(cId));
	}

	private boolean isQuarterRelated(int cId) {
		return twoOfThree(isQuarterRelatedByCountDistinct(cId), isQuarterRelatedByName(cId), isQuarterRelatedBySemanticType(cId));
	}

	private boolean isMonthRelated(int cId) {
		return twoOfFour(isMonthRelatedByCountDistinct(cId), isMonthRelatedByName(cId), isMonthRelatedByExactName(cId), isMonthRelatedBySemanticType(cId));
	}

	private boolean isWeekRelated(int cId) {
		return twoOfThree(isWeekRelatedByCountDistinct(cId), isWeekRelatedByName(cId), isWeekRelatedBySemanticType(cId));
	}
	
	private boolean isDateRelated(int cId) {
		return twoOfThree(isDateRelatedByCountDistinct(cId), isDateRelatedByName(cId), isDateRelatedBySemanticType(cId));
	}
	
	/**
	 * The half-year and time-of-day tests pass only constant false votes, so they return false for
	 * every column.
	 */
	private boolean isHalfYearRelated(int cId) {
		return twoOfThree(false, false, false);
	}	

	private boolean isSecondRelated(int cId) {
		return twoOfThree(false, false, false);
	}
	
	private boolean isMinuteRelated(int cId) {
		return twoOfThree(false, false, false);
	}
	
	private boolean isHourRelated(int cId) {
		return twoOfThree(false, false, false);
	}
	
	private boolean isTimeStampRelated(int cId) {
		return twoOfThree(false, false, false);
	}
	
	/**
	 * The grade* variants count passing votes from 0 to 3. Year and month use three here, leaving
	 * out the exact-name vote.
	 */
	private int gradeQuartersInYearRelated(int cId) {
		return gradeThree(isQuartersInYearRelatedByCountDistinct(cId), isQuartersInYearRelatedByName(cId), isQuartersInYearRelatedBySemanticType(cId));
	}

	private int gradeMonthsInYearRelated(int cId) {
		return gradeThree(isMonthsInYearRelatedByCountDistinct(cId), isMonthsInYearRelatedByName(cId), isMonthsInYearRelatedBySemanticType(cId));
	}

	private int gradeWeeksInYearRelated(int cId) {
		return gradeThree(isWeeksInYearRelatedByCountDistinct(cId), isWeeksInYearRelatedByName(cId), isWeeksInYearRelatedBySemanticType(cId));
	}

	private int gradeDaysInMonthRelated(int cId) {
		return gradeThree(isDaysInMonthRelatedByCountDistinct(cId), isDaysInMonthRelatedByName(cId), isDaysInMonthRelatedBySemanticType(cId));
	}

	private int gradeDaysInWeekRelated(int cId) {
		return gradeThree(isDaysInWeekRelatedByCountDistinct(cId), isDaysInWeekRelatedByName(cId), isDaysInWeekRelatedBySemanticType(cId));
	}

	private int gradeYearRelated(int cId) {
		return gradeThree(isYearRelatedByCountDistinct(cId), isYearRelatedByName(cId), isYearRelatedBySemanticType(cId));
	}

	private int gradeQuarterRelated(int cId) {
		return gradeThree(isQuarterRelatedByCountDistinct(cId), isQuarterRelatedByName(cId), isQuarterRelatedBySemanticType(cId));
	}

	private int gradeMonthRelated(int cId) {
		return gradeThree(isMonthRelatedByCountDistinct(cId), isMonthRelatedByName(cId), isMonthRelatedBySemanticType(cId));
	}

	private int gradeWeekRelated(int cId) {
		return gradeThree(isWeekRelatedByCountDistinct(cId), isWeekRelatedByName(cId), isWeekRelatedBySemanticType(cId));
	}

	private int gradeDateRelated(int cId) {
		return gradeThree(isDateRelatedByCountDistinct(cId), isDateRelatedByName(cId), isDateRelatedBySemanticType(cId));
	}

	private int gradeHalfYearRelated(int cId) {
		return gradeThree(false, false, false);
	}

	private int gradeSecondRelated(int cId) {
		return gradeThree(false, false, false);
	}

	private int gradeMinuteRelated(int cId) {
		return gradeThree(false, false, false);
	}

	private int gradeHourRelated(int cId) {
		return gradeThree(false, false, false);
	}

	private int gradeTimeStampRelated(int cId) {
		return gradeThree(false, false, false);
	}

	/**
	 * Passes when the lower-cased detected format has yyyy, mm and dd, so "YYYY-MM-DD" passes and
	 * "YYYY-MM" does not.
	 */
	private boolean isDateRelatedBySemanticType(int colId) {
		ColumnDataAttribute cda = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(colId);
		String tdf = cda.getCDDF();
		if(tdf == null || tdf.isEmpty()) return false;
		tdf = tdf.toLowerCase(); // just to be sure
		if(tdf.contains("yyyy") && tdf.contains("mm") && tdf.contains("dd")) {
			return true;
		}
		return false;
	}

	/**
	 * These semantic votes fetch the attribute but return false, so for these types only the count
	 * and name votes can combine to pass.
	 */
	private boolean isQuartersInYearRelatedBySemanticType(int cId) {
		ColumnDataAttribute cda = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
		return false;
	}

	private boolean isMonthsInYearRelatedBySemanticType(int cId) {
		ColumnDataAttribute cda = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
		return false;
	}

	private boolean isWeeksInYearRelatedBySemanticType(int cId) {
		ColumnDataAttribute cda = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
		return false;
	}

	private boolean isDaysInMonthRelatedBySemanticType(int cId) {
		ColumnDataAttribute cda = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
		return false;
	}

	private boolean isDaysInWeekRelatedBySemanticType(int cId) {
		ColumnDataAttribute cda = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
		return false;
	}

	private boolean isYearRelatedBySemanticType(int cId) {
		ColumnDataAttribute cda = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
		return false;
	}

	/**
	 * Passes only when the format contains a year, over 90% of values carry quarter marks, and the
	 * pattern has exactly one separator group, as in "YYYY-Q".
	 */
	private boolean isQuarterRelatedBySemanticType(int cId) {
		ColumnDataAttribute cda = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
		String dtfs = cda.getCDDF();
		if(dtfs == null || dtfs.toUpperCase().contains("YYYY") == false) {
			// only a valid quarter if it contains a year
			return false;
		} else if(cda.getValsWithQtrs() > (cda.getValCnt() * 0.9) && seperatorCount(dtfs) == 1) {
			// only 1 separator => day & quarter in month makes no sense
			return true;
		}
		return false;
	}

	/**
	 * Counts runs of separator characters, skipping any at the start. "YYYY-MM-DD HH24:MI" gives
	 * 4, a run like "- " counts once, and " /YYYY" gives 0.
	 */
	private int seperatorCount(String dtfs) {
		// no support for escapes or other fanciness
		int cnt = 0;
		int lastSepPos = -1;
		int currPos = 0;
		for(char c : dtfs.toCharArray()) {
			if(seperators.contains(c + "")) {
				if(currPos > lastSepPos + 1) {
					// no separator(s) at the beginning they should be ignored
					cnt++;
				}
				lastSepPos = currPos;
			}
			currPos++;
		}
		return cnt;
	}

	private boolean isMonthRelatedBySemanticType(int cId) {
		ColumnDataAttribute cda = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
		return false;
	}

	private boolean isWeekRelatedBySemanticType(int cId) {
		ColumnDataAttribute cda = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
		return false;
	}

	/**
	 * Passes for the single key column, or when every row has a distinct value.
	 */
	private boolean isDateRelatedByCountDistinct(int colId) {
		int cd = (int) autoCubeData.getNr();
		if(autoCubeData.PKColumnId.length == 1 && colId == autoCubeData.PKColumnId[0]) {
			return true;
		}
		if(autoCubeData.uniqCount[colId] == cd) {
			return true;
		}
		return false;
	}
	
	/**
	 * The level count votes check inclusive ranges set by the constructor, so a disabled level
	 * (Top below Bot) cannot pass.
	 */
	private boolean isWeekRelatedByCountDistinct(int colId) {
		int cd = autoCubeData.uniqCount[colId];
		if(cd >= weekBot && cd <= weekTop) {
			return true;
		}
		return false;
	}

	private boolean isMonthRelatedByCountDistinct(int colId) {
		int cd = autoCubeData.uniqCount[colId];
		if(cd >= monthBot && cd <= monthTop) {
			return true;
		}
		return false;
	}

	private boolean isQuarterRelatedByCountDistinct(int colId) {
		int cd = autoCubeData.uniqCount[colId];
		if(cd >= quarterBot && cd <= quarterTop) {
			return true;
		}
		return false;
	}

	private boolean isYearRelatedByCountDistinct(int colId) {
		int cd = autoCubeData.uniqCount[colId];
		if(cd >= yearBot && cd <= yearTop) {
			return true;
		}
		return false;
	}

	/**
	 * The cyclic count votes use fixed sizes: 7 days, 28–31 days in a month, 52–53 weeks, 12
	 * months and 4 quarters.
	 */
	private boolean isDaysInWeekRelatedByCountDistinct(int colId) {
		int cd = autoCubeData.uniqCount[colId];
		if(cd == daysInWeek) {
			return true;
		}
		return false;
	}

	private boolean isDaysInMonthRelatedByCountDistinct(int colId) {
		int cd = autoCubeData.uniqCount[colId];
		if(cd >= daysInMonthBot && cd <= daysInMonthTop) {
			return true;
		}
		return false;
	}

	private boolean isWeeksInYearRelatedByCountDistinct(int colId) {
		int cd = autoCubeData.uniqCount[colId];
		if(cd >= weeksInYearBot && cd <= weeksInYearTop) {
			return true;
		}
		return false;
	}

	private boolean isMonthsInYearRelatedByCountDistinct(int colId) {
		int cd = autoCubeData.uniqCount[colId];
		if(cd == monthsInYear) {
			return true;
		}
		return false;
	}

	private boolean isQuartersInYearRelatedByCountDistinct(int colId) {
		int cd = autoCubeData.uniqCount[colId];
		if(cd == quartersInYear) {
			return true;
		}
		return false;
	}

	/**
	 * The time-of-day and half-year count votes return false for every column.
	 */
	private boolean isSecondRelatedByCountDistinct(int cId) {
		return false;
	}

	private boolean isMinuteRelatedByCountDistinct(int cId) {
		return false;
	}

	private boolean isHourRelatedByCountDistinct(int cId) {
		return false;
	}

	private boolean isTimeStampRelatedByCountDistinct(int cId) {
		return false;
	}

	private boolean isHalfYearRelatedByCountDistinct(int cId) {
		return false;
	}

	/**
	 * Each name vote lower-cases the header and checks it against the hints for its type.
	 */
	private boolean isWeekRelatedByName(int colId) {
		String name = autoCubeData.headerText.get(colId).toLowerCase();
		return isNameMatch(name, DateColumnType.WeekRelated);
	}

	private boolean isMonthRelatedByName(int colId) {
		String name = autoCubeData.headerText.get(colId).toLowerCase();
		return isNameMatch(name, DateColumnType.MonthRelated);
	}

	private boolean isMonthRelatedByExactName(int colId) {
		String name = autoCubeData.headerText.get(colId).toLowerCase();
		return isExactNameMatch(name, DateColumnType.MonthRelated);
	}
	
	private boolean isQuarterRelatedByName(int colId) {
		String name = autoCubeData.headerText.get(colId).toLowerCase();
		return isNameMatch(name, DateColumnType.QuarterRelated);
	}

	private boolean isYearRelatedByName(int colId) {
		String name = autoCubeData.headerText.get(colId).toLowerCase();
		return isNameMatch(name, DateColumnType.YearRelated);
	}

	private boolean isYearRelatedByExactName(int colId) {
		String name = autoCubeData.headerText.get(colId).toLowerCase();
		return isExactNameMatch(name, DateColumnType.YearRelated);
	}

	private boolean isDaysInWeekRelatedByName(int colId) {
		String name = autoCubeData.headerText.get(colId).toLowerCase();
		return isNameMatch(name, DateColumnType.DaysInWeekRelated);
	}

	private boolean isDaysInMonthRelatedByName(int colId) {
		String name = autoCubeData.headerText.get(colId).toLowerCase();
		return isNameMatch(name, DateColumnType.DaysInMonthRelated);
	}

	private boolean isWeeksInYearRelatedByName(int colId) {
		String name = autoCubeData.headerText.get(colId).toLowerCase();
		return isNameMatch(name, DateColumnType.WeeksInYearRelated);
	}

	private boolean isMonthsInYearRelatedByName(int colId) {
		String name = autoCubeData.headerText.get(colId).toLowerCase();
		return isNameMatch(name, DateColumnType.MonthsInYearRelated);
	}

	private boolean isQuartersInYearRelatedByName(int colId) {
		String name = autoCubeData.headerText.get(colId).toLowerCase();
		return isNameMatch(name, DateColumnType.QuartersInYearRelated);
	}
	
	private boolean isDateRelatedByName(int colId) {
		String name = autoCubeData.headerText.get(colId).toLowerCase();
		return isNameMatch(name, DateColumnType.DateRelated);
	}
	
	/**
	 * A substring hit is enough, so "birthday" and "update_ts" pass the DateRelated test through
	 * "day" and "date". A name that does not end in "_id" returns false after the first loop.
	 */
	private boolean isNameMatch(final String name, DateColumnType type) {
		for(HintDatePair hint : namesContainsList) {
			if(hint.type == type && name.contains(hint.name)) {
				return true;
			}
		}
		String cleanName = name;
		if(cleanName.endsWith("_id")) {
			cleanName = cleanName.substring(0, cleanName.length() - 3);
		}
		if(cleanName.equals(name)) {
			return false;
		}
		for(HintDatePair hint : namesContainsList) {
			if(hint.type == type && name.contains(hint.name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whole-name, case-insensitive equality with a hint for the type: "Year" matches,
	 * "fiscal_year" does not.
	 */
	private boolean isExactNameMatch(final String name, DateColumnType type) {
		for(HintDatePair hint : namesContainsList) {
			if(hint.type == type && name.equalsIgnoreCase(hint.name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * At least two of the four votes.
	 */
	private static boolean twoOfFour(boolean byCountDistinct, boolean byName, boolean byExactName, boolean bySemanticType) {
		if(gradeFour(byCountDistinct, byName, byExactName, bySemanticType) > 1) {
			return true;
		}
		return false;
	}	

	/**
	 * At least two of the three votes.
	 */
	private static boolean twoOfThree(boolean byCountDistinct, boolean byName, boolean bySemanticType) {
		if((byCountDistinct && byName)
				|| (byCountDistinct && bySemanticType)	
				|| (byName && bySemanticType)
			) {
			return true;
		} else {
			return false;
		}
	}
	
	private static int gradeThree(boolean byCountDistinct, boolean byName, boolean bySemanticType) {
		return  (bySemanticType   ? 1 : 0) + 
				(byCountDistinct    ? 1 : 0) +
				(byName             ? 1 : 0);
	}	
	
	private static int gradeFour(boolean byCountDistinct, boolean byName, boolean byExactName, boolean bySemanticType) {
		return (byCountDistinct    ? 1 : 0) +
			   (bySemanticType  ? 1 : 0) + 
			   (byName             ? 1 : 0) +
			   (byExactName        ? 1 : 0);
	}
	
	
	/**
	 * Public so callers can use the level labels. getTypeOfDateDimColumn never yields TimeRelated
	 * or MinuteInHourRelated; TimeRelated only tags the "time" hint.
	 */
	public enum DateColumnType {
		TimeStampRelated, //time + date
		DateRelated,      //simple days
		WeekRelated,      //multiple days
		MonthRelated,     //multiple days from the same month
		QuarterRelated,   //multiple month from the same quarter
		YearRelated,      //multiple months from the same year
		DaysInWeekRelated, //like one row for each day in a week (mon, tue, ..., sat, sun)
		DaysInMonthRelated,//like n rows for 1 ... n per month 
		WeeksInYearRelated,//(53)
		MonthsInYearRelated, //(12) for annual month comparison just a name (jan, ..., dec)
		QuartersInYearRelated, //(4) for annual quarter comparison just a name (q1, q2, q3, q4)
		TimeRelated,       // like time of day 0:00 ... 23:59
		HourRelated,       // like 24 hours (0 ... 23), not used in date dim at the moment
		MinuteRelated,
		MinuteInHourRelated, // just the number 0 - 59
		SecondRelated,
		HalfYearRelated,
		unKnown
	}
	
	/**
	 * checkBaseLevel only produces Day, Month, Quarter or Year; the constructor's ranges change
	 * only for the last three.
	 */
	private enum GenerationLevel {
		Minute,
		Hour,
		Day,
		Week,
		Month,
		Quarter,	
		HalfYear,
		Year
	}
}
