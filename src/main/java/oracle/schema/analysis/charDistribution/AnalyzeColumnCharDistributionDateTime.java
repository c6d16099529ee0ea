/*
 * Infers a date/time format mask with tokens such as YYYY, MM or MMM, DD, HH24, MI and SS from a
 * column's per-position character counts held in accd. Private finders scan those counts for digit
 * or letter patterns and return either one best position or every candidate. getDateFormat and
 * getTimeFormat write tokens onto blank canvases at the positions found. getTimeDateFormat then
 * joins the two with separator characters from getFixedTemplate through mergeStrings.
 * verifyTimeFormat turns a mask into a SimpleDateFormat pattern and accepts it when more than 90%
 * of the weighted column values parse.
 */
package oracle.schema.analysis.charDistribution;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.semanticTypes.ColumnDataAttribute;

public class AnalyzeColumnCharDistributionDateTime {
	private AnalyzeColumnCharDistribution accd = null;
	private ColumnDataAttribute cda = null;
	public AnalyzeColumnCharDistributionDateTime(ColumnDataAttribute cda)
	{
		this.cda=cda;
		this.accd=cda.getCharDistr();
	}
	
	/**
	 * Scans pairs p, p+1 where the first character matches 0-5 and the second a digit, and keeps
	 * the pair with the largest summed charCnt. The strict comparison keeps the earliest pair on
	 * ties, and -1 means none was found. Unlike the minutes finder, it checks no neighbours.
	 */
	private int fndBestSecondsNumPosition(int startPos)
	{
		int bestPos=-1;
		byte[] charCnt=accd.getCharCnt();
		for(int  p=startPos;p<charCnt.length-1;p++)
		{
			if(accd.isMatchPosition(p,"012345") && accd.isMatchPosition(p+1,"0123456789"))
			if(bestPos<0||(charCnt[bestPos]+charCnt[bestPos+1]<charCnt[p]+charCnt[p+1]))
			{
				bestPos=p;
			}
		}
		return bestPos;
	}

	/**
	 * Returns the first '.' at least two past the seconds start, that is, after both seconds
	 * digits. Returns -1 when startPos is negative or no dot follows.
	 */
	private int fndBestSecondsFractionDotPosition(int startPos)
	{
		int bestPos=-1;
		if(startPos<0) return bestPos;
		byte[] charCnt=accd.getCharCnt();
		for(int  p=startPos+2;p<charCnt.length-1;p++)
			if(accd.isMatchPosition(p,"."))
			{
				bestPos=p;
				break;
			}
		return bestPos;
	}

	/**
	 * Returns the offset from the dot to the best two-digit pair after it that is bounded by
	 * non-digits, so a dot at 8 with a pair at 9 gives 1. If no pair qualifies, the result is
	 * -1-startPos, which is negative, and the caller's fracSize>0 test rejects it.
	 */
	private int fndBestSecondsFractionSize(int startPos)
	{
		if(startPos<0) return -1;
		int bestPos=-1;
		byte[] charCnt=accd.getCharCnt();
		for(int  p=startPos+1;p<accd.getCharCnt().length-1;p++)
		{
			if(accd.isMatchPosition(p,"012345") && accd.isMatchPosition(p+1,"0123456789"))
			if(bestPos<0||(charCnt[bestPos]+accd.getCharCnt()[bestPos+1]<charCnt[p]+charCnt[p+1]))
			if(p>0&&!accd.isMatchPosition(p-1,"0123456789"))
			if(!accd.isMatchPosition(p+2,"0123456789")) 
			{
				bestPos=p;
			}
		}
		return bestPos-startPos;
	}

	/**
	 * Like the seconds finder, but the pair must have a non-digit before it, so p=0 is never
	 * chosen, and a non-digit after it. The p+2<lastPos test rejects a pair that ends on the last
	 * array slot.
	 */
	private int fndBestMinutsNumPosition(int startPos)
	{
		int bestPos=-1;
		byte[] charCnt=accd.getCharCnt();
		int lastPos=charCnt.length;
		for(int  p=startPos;p<charCnt.length-1;p++)
		{
			if(accd.isMatchPosition(p,"012345") && accd.isMatchPosition(p+1,"0123456789"))
			if(bestPos<0||(charCnt[bestPos]+accd.getCharCnt()[bestPos+1]<charCnt[p]+charCnt[p+1]))
			if(p>0&&!accd.isMatchPosition(p-1,"0123456789"))
			if(p+2<lastPos&&!accd.isMatchPosition(p+2,"0123456789")) 
			{
				bestPos=p;
			}
		}
		return bestPos;
	}
	
	/**
	 * At p=0 the pair must be followed by ':'. Elsewhere the character before must be neither ':'
	 * nor a digit, which keeps the 45 in 13:45 from being taken as an hour.
	 */
	private int fndBestHours24NumPosition(int startPos)
	{
		int bestPos=-1;
		byte[] charCnt=accd.getCharCnt();
		int lastPos=charCnt.length;
		for(int  p=startPos;p<charCnt.length-1;p++)
			if(accd.isMatchPosition(p,"012") && accd.isMatchPosition(p+1,"0123456789"))
			if(bestPos<0||(charCnt[bestPos]+charCnt[bestPos+1]<charCnt[p]+charCnt[p+1]))
			if((p==0&&accd.isMatchPosition(p+2,":"))||(p>0&&!accd.isMatchPosition(p-1,":")))
			if(p==0||!accd.isMatchPosition(p-1,"0123456789"))
			if(p+2<lastPos&&!accd.isMatchPosition(p+2,"0123456789")) 
			{
				bestPos=p;
			}
		return bestPos;
	}
	
	/**
	 * Only one letter is tested, against a, m or p in any case. The best position is the one with
	 * the largest count summed over it and the next position.
	 */
	private int fndBestAMPMPosition(int startPos)
	{
		int bestPos=-1;
		byte[] charCnt=accd.getCharCnt();
		for(int  p=startPos;p<charCnt.length-1;p++)
		{
			if(accd.isMatchPositionIgnoreCase(p,"amp"))
			if(bestPos<0||(charCnt[bestPos]+charCnt[bestPos+1]<charCnt[p]+charCnt[p+1]))
			{
				bestPos=p;
			}
		}
		return bestPos;
	}
	
	/**
	 * Runs only when an AM/PM letter exists anywhere from position 0, whatever startPos is. The
	 * p>0 test means position 0 is never chosen, and the scan stops three before the end.
	 */
	private int fndBestHours12NumPosition(int startPos)
	{
		int p=startPos;
		int bestPos=-1;
		byte[] charCnt=accd.getCharCnt();
		// must be accompanied by AM or PM
		if(fndBestAMPMPosition(0)>=0)
		{
			for( ;p<charCnt.length-3;p++)
			{
				if(accd.isMatchPosition(p,"01") && accd.isMatchPosition(p+1,"0123456789"))
				if(bestPos<0||(charCnt[bestPos]+charCnt[bestPos+1]<charCnt[p]+charCnt[p+1]))
				if(p>0&&!accd.isMatchPosition(p-1,"0123456789"))
				if(!accd.isMatchPosition(p+2,"0123456789")) 
				{
					bestPos=p;
				}
			}
		}
		return bestPos;
	}
	
	// returns all matching positions, not just the best, since a match may be part of a longer expression
	private ArrayList<Integer> findBestQtrPosition(int startPos)
	{
		ArrayList<Integer> res=new ArrayList<Integer>();
		int bestPos=-1;
		byte[] charCnt=accd.getCharCnt();
		for(int  p=startPos;p<charCnt.length-1;p++)
		{
			// bestPos is never updated, so the count comparison never filters. A Q followed by 1-4
			// is kept when no digit borders it; at p=0 only the following character is checked.
			if(accd.isMatchPosition(p,"Q") && accd.isMatchPosition(p+1,"1234"))
			if(bestPos<0||(charCnt[bestPos]+charCnt[bestPos+1]<charCnt[p]+charCnt[p+1]))
			if(p>0&&!accd.isMatchPosition(p-1,"0123456789")&&!accd.isMatchPosition(p+2,"0123456789")||(p==0&&!accd.isMatchPosition(p+2,"0123456789"))) 
			{
				res.add(p);
			}
		}
		return res;
	}

	// returns all matching positions, not just the best, since a match may be part of a longer expression
	private ArrayList<Integer> findBestWeekPosition(int startPos)
	{
		ArrayList<Integer> res=new ArrayList<Integer>();
		int bestPos=-1;
		byte[] charCnt=accd.getCharCnt();
		for(int  p=startPos;p<charCnt.length-1;p++)
		{
			if(accd.isMatchPosition(p,"W") && accd.isMatchPosition(p+1,"012345") && accd.isMatchPosition(p+2,"0123456789"))
			if(bestPos<0||(charCnt[bestPos]+charCnt[bestPos+1]<charCnt[p]+charCnt[p+1]))
			if(p>0&&!accd.isMatchPosition(p-1,"0123456789")&&!accd.isMatchPosition(p+2,"0123456789")||(p==0&&!accd.isMatchPosition(p+2,"0123456789"))) 
			{
				res.add(p);
			}
		}
		return res;
	}
	
	// finds all possible month name locations
	private ArrayList<Integer> findMonthTxtPositions(int startPos)
	{
		ArrayList<Integer> res=new ArrayList<Integer>();
		int bestPos=-1;
		byte[] charCnt=accd.getCharCnt();
		// Each of the three slots is tested case-insensitively against its own letter set. Because
		// bestPos stays -1, every qualifying position is returned.
		for(int  p=startPos;p<charCnt.length-2;p++)
	 		 if(accd.isMatchPositionIgnoreCase(p,"jfmajsond")
	 				 && accd.isMatchPositionIgnoreCase(p+1,"aepuc")
	 				 && accd.isMatchPositionIgnoreCase(p+2,"nbrylgptvc")
			 )
	 			 if(bestPos<0||(charCnt[bestPos]+charCnt[bestPos+1]+charCnt[bestPos+2]<charCnt[p]+charCnt[p+1]+charCnt[p+2]))
				 {
		 				res.add(p);
				 }
		return res;
	}

	// finds all possible numeric month locations
	private ArrayList<Integer> findMonthNumPositions(int startPos)
	{
		ArrayList<Integer> res=new ArrayList<Integer>();
		int bestPos=-1;
		byte[] charCnt=accd.getCharCnt();
		int lastPos=charCnt.length;
		for(int  p=startPos;p<charCnt.length-1;p++)
		{
			// A 0 or 1 followed by a digit, with non-digit neighbours; at p=0 only the following
			// character is checked.
			if(accd.isMatchPosition(p,"01") && accd.isMatchPosition(p+1,"0123456789"))
			if(bestPos<0||(charCnt[bestPos]+charCnt[bestPos+1]<charCnt[p]+charCnt[p+1]))
			if(p>0&&!accd.isMatchPosition(p-1,"0123456789")&&p+2<lastPos&&!accd.isMatchPosition(p+2,"0123456789")||(p==0&&!accd.isMatchPosition(p+2,"0123456789"))) 
			{
				res.add(p);
			}
		}
		return res;
	}

	private ArrayList<Integer> findDayNumPositions(int startPos)
	{
		ArrayList<Integer> res=new ArrayList<Integer>();
		int bestPos=-1;
		byte[] charCnt=accd.getCharCnt();
		// Has no boundary check, so pairs inside a year or a month also qualify; gradeYMD later
		// drops picks that overlap.
		for(int  p=startPos;p<charCnt.length-1;p++)
			if(accd.isMatchPosition(p,"0123") && accd.isMatchPosition(p+1,"0123456789"))
			if(bestPos<0||(charCnt[bestPos]+charCnt[bestPos+1]<charCnt[p]+charCnt[p+1]))
			{
				res.add(p);
			}
		return res;
	}
	
	private ArrayList<Integer> findYearPositions(int startPos)
	{
		ArrayList<Integer> res=new ArrayList<Integer>();
		int bestPos=-1;
		byte[] charCnt=accd.getCharCnt();
		// Takes 2 or 1, then 0 or 9, then two digits: 2023 and 1987 qualify, 2199 does not.
		// Stopping three before the end keeps p+3 in range.
		for(int  p=startPos;p<charCnt.length-3;p++)
			if(accd.isMatchPosition(p,"21") && accd.isMatchPosition(p+1,"09")  && accd.isMatchPosition(p+2,"0123456789")  && accd.isMatchPosition(p+3,"0123456789"))
			if(bestPos<0||(charCnt[bestPos]+charCnt[bestPos+1]<charCnt[p]+charCnt[p+1]))
			{
				res.add(p);
			}
		return res;
	}

	public StringBuilder getDateFormat() {
		return getDateFormat(0);
	}
	// we should always return characters not covered by template
	public StringBuilder getDateFormat(int startPos ) {
		ArrayList<Integer> yPositions=findYearPositions(startPos);
		ArrayList<Integer> mPositionsTxt=findMonthTxtPositions(startPos);
		ArrayList<Integer> mPositionsNum=findMonthNumPositions(startPos); // 01, 07
		ArrayList<Integer> dPositions=findDayNumPositions(startPos);
		// Text months win whenever any are found, and mSize (3 or 2) follows the chosen list.
		ArrayList<Integer> mPositions  = ((mPositionsTxt.size()>0)?mPositionsTxt:mPositionsNum);
		int yBest=-1,mBest=-1,dBest=-1;
		int mSize=(mPositions==mPositionsNum?2:3);
		double bestGrade = 0;
		// Tries every year, month and day triple. The strict > keeps the first of equal grades,
		// and a triple graded 0 is never taken, so yBest stays -1 unless some triple fits.
		if(yPositions.size()>0&&mPositions.size()>0&&dPositions.size()>0)
			for(Integer yPos:yPositions)
				for(Integer mPos:mPositions)
					for(Integer dPos:dPositions)
					{
						double  grade=gradeYMD(yPos,4,mPos,mSize,dPos,2);
						if(grade>bestGrade)
						{
							yBest=yPos;
							mBest=mPos;
							dBest=dPos;
							bestGrade=grade;
						}
					}

		int qPos=-1;
		int dPos=dBest,mPos=mBest,yPos=yBest;
		
		// Tokens go at their source positions so the mask lines up with the values.
		// StringBuilder.replace throws if start is past the current length.
		StringBuilder f=new StringBuilder("                          ");
		if(yPos<0) return new StringBuilder("");
		f.replace(yPos,yPos+4,"YYYY");
		if(mPos<0&&dPos>=0) return new StringBuilder("");
		if(qPos >=0)
			f.replace(qPos,qPos+1,"q");
		if(mPos>=0)
		{
			if(mSize==3)// we assume there is only 3 char
				f.replace(mPos,mPos+3,"MMM");
			else  // two chars
				f.replace(mPos,mPos+2,"MM");
		}
		if(dPos>=0)
			f.replace(dPos,dPos+2,"DD");		
		int p=0;
		// Walks the positions returned by accd.getFixedPos, each call passing one past the
		// previous result, until it returns a negative value. Any position still blank gets the
		// character c of the distribution entry that getDistrIndex maps it to.
		while((p=accd.getFixedPos(p+1))>=0)
			if(f.charAt(p)==' ')
			f.replace(p, p+1, ""+(accd.getDistr().get(accd.getDistrIndex()[p])).c);
		return f;
	}

	// grades how compactly year, month and day fit together; 0 if any of them overlap
	private double gradeYMD(int yPos, int ySize, int mPos,int mSize,int dPos,int dSize) {
		// bSize is the ideal width with one separator between fields. For 2023-05-17 (y=0, m=5,
		// d=8), aSize = 0+10 = 10 and bSize = 4+2+2+2 = 10, so the grade is 1.0. The ratio is
		// always smaller over larger, so the grade drops as the two widths diverge.
		double bSize=ySize+mSize+dSize+2;
		if(	   overlap(yPos,ySize,mPos,mSize) || 
					overlap(yPos,ySize,dPos,dSize) || 
					overlap(dPos,dSize,mPos,mSize))
		{

		}
		else
		{
			int aSize=Math.min(dPos,Math.min(yPos,mPos))+Math.max(dPos+dSize,Math.max(yPos+ySize,mPos+mSize));
			if(aSize>bSize)
				return (bSize/aSize);
			else
			    return  (aSize/bSize);
		}
		return 0;
	}

	/**
	 * Touching fields count as overlapping: a year at 0 of size 4 and a month at 4 give 4<=0+4, so
	 * gradeYMD needs a gap between fields. Equal starts take the else branch and return true.
	 */
	private boolean overlap(int num1, int size1, int num2, int size2) {
		if(num1>num2)
		{ // num2 before num1
			return (num1<=num2+size2);
		}
		else
		{
			return (num2<=num1+size1);
		}
	}
	
	/**
	 * Space is included, so blanks survive the getFixedTemplate filter.
	 */
	static String seperators = "-:/. ";

	/**
	 * Runs of separators count once: entries at positions 4 and 5 count 1, while 4 and 7 count 2.
	 * A separator at position 0 is never counted, since 0 is not above -1+1.
	 */
	private int countSeperators()
	{
		int lastSepPos=-1;
		int cnt=0;
		ArrayList<CharDistribution> distr = accd.getDistr(false);
		for(CharDistribution cd:distr)
			for(int i = 0 ;i<seperators.length();i++)
			{
				if(seperators.charAt(i)==cd.c)
				{
					if(cd.pos>lastSepPos+1)
						cnt++;
					lastSepPos=cd.pos;
				}
			}
 
		return cnt;
	}
	
	public StringBuilder getTimeFormat() {
		return getTimeFormat(0);
	}
	// if there is no fixed stuff (like 02:23), it may appear as date
	public StringBuilder getTimeFormat(int startPos) {
		int h12Pos=fndBestHours12NumPosition(startPos);
		int h24Pos=fndBestHours24NumPosition(startPos);
		int hPos=-1;
		int hAMPMPos=fndBestAMPMPosition(startPos);
		StringBuilder f=new StringBuilder("                          ");
		// 12-hour mode needs both an AM/PM letter and a 12-hour pair, and 24-hour mode needs no
		// AM/PM at all. Otherwise the 26-space canvas is returned, which callers detect with
		// trim().isEmpty().
		if(hAMPMPos>=0&&h12Pos>=0) // 24 format should not be used
		{
			hPos=h12Pos;
			h24Pos=-1;
		}
		else
			if(hAMPMPos<0&&h24Pos>=0)// 24h Format hour found
			{
				hPos=h24Pos;
				h12Pos=-1;
				hAMPMPos=-1; //no AMPM follows
			}
			else return f;
		// Each field is searched only after the previous one. A missing seconds field (-1) makes
		// the dot finder return -1, so no fraction is written.
		int mPos=fndBestMinutsNumPosition(hPos+1);
		int sPos=fndBestSecondsNumPosition(mPos+1);
		int dotPos=fndBestSecondsFractionDotPosition(sPos);
		int fracSize=fndBestSecondsFractionSize(dotPos);
		// "HH24" is two characters longer than the hour digits
		int ampmOffset=(hAMPMPos<0)?2:0;
		// Writing 24 overwrites the two characters after the hour. In 13:45:10 with minutes at 3
		// and seconds at 6, the mask becomes HH24 MI SS, with MI at 5 and SS at 8.
		if(hPos>=0&&mPos>0&&hPos!=mPos)
		{
			f.replace(hPos,hPos+2,"HH");
			if(hAMPMPos<0) // no AM/PM
				f.replace(hPos+2,hPos+4,"24");  // we do not support HH12!
		}
		if(mPos>=0&&mPos>hPos)
			f.replace(mPos+ampmOffset,mPos+ampmOffset+2,"MI");
		if(sPos>=0&&mPos>=0&&mPos>hPos&&sPos>mPos)
		{
			f.replace(sPos+ampmOffset,sPos+ampmOffset+2,"SS");
			if(dotPos>0&&fracSize>0)
				f.replace(sPos+ampmOffset+2,sPos+ampmOffset+2+fracSize+1,".FFFFFFFFFFF".substring(0,fracSize+1));
		}
		return f;
	}

	/**
	 * Keeps only separator characters from the positions accd reports as fixed and blanks
	 * everything else. setCharAt throws for any position past 36.
	 */
	private StringBuilder getFixedTemplate(int startPos) {
		StringBuilder res = new StringBuilder("                                     ");
		for(int  p=startPos;p<accd.getCharCnt().length-1;p++)
		{
			if(accd.isFixedPosition(p))
				res.setCharAt(p, accd.getFixedPosition(p));
		}
		for(int i=0;i<res.length();i++)
			if(!seperators.contains(""+res.charAt(i)))
				res.setCharAt(i, ' ');
		return res;
	}
	
	/**
	 * Combines the detected date and time formats with the fixed separator template.
	 * Returns null when no usable format is found.
	 */
	public StringBuilder getTimeDateFormat() {
		StringBuilder dFormat=trimRight(getDateFormat());
		StringBuilder tFormat=trimRight(getTimeFormat());
		StringBuilder template=trimRight(getFixedTemplate(0));
		// Rejects the column when the time mask or the separator template runs past 40 characters.
		if(tFormat.length()>40||template.length()>40)// if more, suspect the line is not formatted date.
			return null;
		
		if(!dFormat.toString().trim().isEmpty()&& !tFormat.toString().trim().isEmpty())
		{
			// second attempt starts after the shorter of the two formats
			if(dFormat.length()>tFormat.length())
				dFormat=trimRight(getDateFormat(tFormat.length()));
			else
				tFormat=trimRight(getTimeFormat(dFormat.length()));
			
			if(tFormat!=null)
			{
				// HH24 is two characters wider than the hour digits, so two blanks are inserted
				// into the template there to shift later separators onto the widened mask.
				int fixt=tFormat.indexOf("HH24");
				if(fixt>=0&&fixt<template.length())
					template.insert(fixt,"  ");
			}
			// Date tokens fill the time mask's blanks, then template separators fill what is left.
			// The result has tFormat's length, so date characters beyond it are dropped.
			return mergeStrings(template,dFormat,tFormat);
		}
		else if(!dFormat.toString().trim().isEmpty())
		{
			String fmt=mergeStrings(template,dFormat).toString();
			// The merge keeps dFormat's length and last character. It fails only when the date
			// mask's leading blanks are not filled by non-space template characters.
			if(fmt.trim().length()!=dFormat.toString().length())
				return null;
			return new StringBuilder(fmt);
		}
		else if(!tFormat.toString().trim().isEmpty())
		{
			if(tFormat!=null)
			{
				int fixt=tFormat.indexOf("HH24");
				if(fixt>=0&&fixt<template.length())
					template.insert(fixt,"  ");
			}
			
			return mergeStrings(template,tFormat); // time only
		}
		else
			return null;
	}

	private static StringBuilder mergeStrings(StringBuilder t,StringBuilder s1,StringBuilder s2)
	{
		StringBuilder res=mergeStrings(s1, s2);
		return mergeStrings(t, res);

	}
	
	/**
	 * Trims in place and returns the same builder. An all-whitespace builder comes back unchanged.
	 */
	private static StringBuilder trimRight(StringBuilder s)
	{
		for(int i=s.length()-1;i>=0;i--)
			if(!Character.isWhitespace(s.charAt(i))) {
				s.replace(i+1,s.length(),"");
				break;
			}
		return s;
		
	}
	
	/**
	 * Returns a copy of s2 whose blanks are filled with s1's non-space characters at the same
	 * index. s2's own characters win and s1 characters past s2's end are dropped. If either side
	 * is null, the other is returned as is.
	 */
	private static StringBuilder mergeStrings(StringBuilder s1,StringBuilder s2)
	{
		if(s1==null)
			return s2;
		if(s2==null)
			return s1;
		StringBuilder res=new StringBuilder(s2);
		 StringBuilder s=s1;
		for(int i=0;i<s1.length();i++)
			if(s.charAt(i)==' '||(i>=s2.length()))
			{
				// don't change
			}
			else 
				if(s2.charAt(i)==' ')
				{
					res.setCharAt(i, s.charAt(i));
				}
		return res;
	}

	// true when more than 90% of the values parse with the given format
	public boolean verifyTimeFormat(StringBuilder tdf, HashMap<String,Integer> columnValues) 
	{
		ParseException pe=null;
		Exception ge=null;
		int ver=0;
		int tot=0;
		String jtdf=AnalyzeColumnCharDistributionDateTime.convertPLSQLTimeDateFormatToJavaFormat(tdf.toString());
		DateFormat df=null;
		
		try
		{
			// An invalid converted pattern makes the constructor throw. The outer catch logs it,
			// and with ver and tot both 0 the method returns false.
			df= new SimpleDateFormat(jtdf);
			Iterator<Map.Entry<String, Integer>> i = columnValues.entrySet().iterator();
			while(i.hasNext())
			{
				Map.Entry<String, Integer> entry = i.next();
				if(entry==null)
					continue;
				String val=entry.getKey();
				Integer cnt = entry.getValue();
				// Each distinct value is weighted by its count. Null or empty values and null
				// counts are skipped and never enter tot.
				if(val==null||val.length()<=0||cnt==null)
					continue;
				try
				{
					// Strict parsing rejects out-of-range fields, yet DateFormat.parse(String) can
					// succeed without consuming the whole value.
					df.setLenient(false);
					df.parse(val);
					ver=ver+cnt;
				} catch (ParseException e) 
				{
					// Only the last exception of each kind is kept for the log.
					pe=e;
				}
				catch(Exception e)
				{
					ge=e;
				}
				finally
				{
					tot=tot+cnt;
				}
			}
		}
		catch (Exception e) 
		{
			AnalysisLogger.logInfo("AnalyzeColumnCharDistributionDateTime.verifyTimeFormat: not verified - jtdf="+jtdf+" - "+e.getMessage());
		}
		
		if(pe!=null||ge!=null)
		{
			AnalysisLogger.logError("AnalyzeColumnCharDistributionDateTime.verifyTimeFormat:tdf="+tdf.toString()+", jtdf="+jtdf);
			if(pe!=null)
				AnalysisLogger.logError("AnalyzeColumnCharDistributionDateTime.verifyTimeFormat:"+pe.getMessage());			
			if(ge!=null)
				AnalysisLogger.logError("AnalyzeColumnCharDistributionDateTime.verifyTimeFormat:"+ge.getMessage());			
		}
		
		// The test is strictly greater: 91 of 100 passes, 90 of 100 fails, and an empty map
		// returns false.
		if(ver>tot*0.9)
			return true;
		else
			return false;
		
	}

	/**
	 * Order matters: HH24 is handled before the bare HH rule, and F becomes S only after SS is
	 * lowercased. So YYYY-MM-DD HH24:MI:SS becomes yyyy-MM-dd HH:mm:ss, and a bare HH becomes KK
	 * (hour 0-11).
	 */
	private static String convertPLSQLTimeDateFormatToJavaFormat(String plsqlFormat) {
		String s=plsqlFormat;
		if(s.contains("YY"))
			s=s.replaceAll("YY","yy");
		if(s.contains("DD"))
			s=s.replaceAll("DD", "dd");
		if(s.contains("HH24"))
			s=s.replaceAll("HH24","HH");
		else if(s.contains("HH"))
			s=s.replaceAll("HH","KK");
		if(s.contains("MI"))
			s=s.replaceAll("MI", "mm");
		if(s.contains("SS"))
			s=s.replaceAll("SS", "ss");
		if(s.contains("F"))
			s=s.replaceAll("F", "S");
		if(s.contains("AM"))
			s=s.replaceAll("AM", "a");
		else if(s.contains("PM"))
			s=s.replaceAll("PM", "a");
		return s.trim();
	}

	/**
	 * Prints how a java.time formatter with a quarter pattern handles four quarter spellings.
	 */
	public static void main(String[] arg) 
	{
		DateTimeFormatter df=null;
		String jtdf="yyyy  'Q'q";
		try
		{
			 df= DateTimeFormatter.ofPattern(jtdf);
			String val1 = "1999 Q2"; 
			String val2 = "1999 qtr2"; 
			String val3 = "1999 Qtr 2"; 
			String val4 = "1999 Q 2";
			try {
				parse(df,val1);
				parse(df,val2);
				parse(df,val3);
				parse(df,val4);
			}
			catch(Exception e)
			{
				System.out.println("Format String:"+jtdf+"-Exception:"+e.getMessage());
			}
		} catch (Exception e) 
		{
			AnalysisLogger.logInfo("bad format-"+jtdf+"- data not verified:"+e.getMessage());
		}
		System.out.println("test ended");
	}

	/**
	 * Returns the parsed value, or prints the exception and returns null, so parse failures never
	 * reach main's inner catch.
	 */
	private static TemporalAccessor parse(DateTimeFormatter df,String jtdf) {
		try {
			return df.parse(jtdf);
		} catch (Exception e) {
			System.out.println(jtdf+"-Exception:"+e.getMessage());
		} 
		return null;
	}

}
