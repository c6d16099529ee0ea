/*
 * Holds one or two equality join conditions of the form [owner.]table.column=[owner.]table.column
 * in parallel arrays, one slot per condition. The parsing constructor splits a composite condition
 * at " and ", then splits each side into owner, table and column, handling double-quoted names.
 * The other constructors build one condition from given parts. Static helpers parse their string
 * again on each call and return one piece, and reverse swaps the sides and rebuilds the text.
 */
package oracle.schema.analysis.util;

public class JoinString {
	
	/**
	 * All seven arrays have the same length and are allocated together by initJoinString.
	 */
	private String owner1[];
	private String table1[];
	private String column1[];
	private String owner2[];
	private String table2[];
	private String column2[];
    private String join[];
	
	public JoinString(String join) {
		// "ADF.TSTPRDINV.STK_PROD_CTGRY_ID STG.STG_INV_CLS_HRCY.STK_PROD_CTGRY_ID"
		// "ADF_TRANSACTION_C.TSTPRDINV.STK_PROD_CTGRY_ID=STG.STG_INV_CLS_HRCY.STK_PROD_CTGRY_ID"
		int ef = join.indexOf("=");
		int el = join.lastIndexOf("=");
		// A composite is detected only when an " and " (any case) lies between the first and last
		// "="; the split is at the first such " and ", giving at most two parts.
		if (ef<el) {
		   int split = join.substring(ef,el).toLowerCase().indexOf(" and ");
		   if (split>0) {
			  // The index is relative to the substring starting at ef, so ef is added back;
			  // split+5 skips the five characters of " and ".
			  split += ef;
			  initJoinString(2);
			  this.join[0] = join.substring(0,split);
			  this.join[1] = join.substring(split+5);
		   }
		}
		if (this.join == null) {
		   initJoinString(1);
		   this.join[0] = join;
		}
		
		for (int i=0; i<this.join.length; i++) {
			String s1,s2,t1,t2,c1,c2;
			s1=s2=t1=t2=c1=c2=null;
			// Each part must contain "=", otherwise the substring calls fail.
			int ndx = this.join[i].indexOf("=");
			String f1 = this.join[i].substring(0,ndx);
			String f2 = this.join[i].substring(ndx+1);
			// A side with two or more dots is read as owner.table.column using its first and last
			// dot, e.g. "ADF.TSTPRDINV.STK_PROD_CTGRY_ID".
			if (count(f1,".")>1) {
				int d1 = f1.indexOf(".");
				int d2 = f1.lastIndexOf(".");
				s1 = f1.substring(0,d1);
				t1 = f1.substring(d1+1,d2);
				c1 = f1.substring(d2+1);
			}
			if (count(f2,".")>1) {
				int d1 = f2.indexOf(".");
				int d2 = f2.lastIndexOf(".");
				s2 = f2.substring(0,d1);
				t2 = f2.substring(d1+1,d2);
				c2 = f2.substring(d2+1);
			}
			// Fallback for table.column sides, located on the whole part: loc is the last dot and
			// loc2 is the "="; these values are used only when a side did not yield an owner.
			int loc = this.join[i].lastIndexOf(".");
			// When the last name is double-quoted, loc moves to the character before its opening
			// quote, so a dot inside the quotes is not taken as a separator.
			if (this.join[i].endsWith("\""))
			   loc = this.join[i].substring(0, this.join[i].length()-1).lastIndexOf("\"")-1;
			int loc2 = this.join[i].lastIndexOf("=");
			// If the table name on the right is also quoted, loc2 moves to just before its opening
			// quote in the same way.
			if (this.join[i].substring(0, loc).endsWith("\""))
			   loc2 = this.join[i].substring(0, loc-1).lastIndexOf("\"")-1;
			// For "T1.C1=T2.C2": loc is 8 and loc2 is 5, giving column2 "C2", table2 "T2", table1
			// "T1" and column1 "C1".
			column2[i] = c2==null ? this.join[i].substring(loc+1) : c2;
			table2[i] = t2==null ? this.join[i].substring(loc2+1, loc) : t2;
			owner2[i] = s2;
			loc = this.join[i].indexOf(".");
			// With a quoted first name, loc becomes the index just past its closing quote, which
			// is the dot before column1.
			if (this.join[i].startsWith("\""))
				loc = this.join[i].substring(1,loc2).indexOf("\"")+2;
			column1[i] = c1==null ? this.join[i].substring(loc+1,loc2) : c1;
			table1[i] = t1==null ? this.join[i].substring(0, loc) : t1;
			owner1[i] = s1;
		}
	}

	/**
	 * Counts occurrences of only the first character of fnd.
	 */
	private int count(String str, String fnd) {
		char f = fnd.charAt(0);
		int cnt = 0;
		for (int i=0; i<str.length(); i++)
			if (str.charAt(i)==f) cnt++;
		return cnt;
	}

	private void initJoinString(int size) {
		join = new String[size];
		owner1 = new String[size];
		owner2 = new String[size];
		table1 = new String[size];
		table2 = new String[size];
		column1 = new String[size];
		column2 = new String[size];
	}
	public JoinString(String table1, String column1, String table2, String column2) {
    	this("",table1,column1,"",table2,column2);
	}
    /**
     * Each name passes through SQLOperations.addDoubleQuoteForOracle; an owner that is null or
     * empty is left out of the join text.
     */
    public JoinString(String owner1, String table1, String column1, String owner2, String table2, String column2) {	
	  if (this.join == null) {
	     initJoinString(1);
	  }
	  this.owner1[0] = SQLOperations.addDoubleQuoteForOracle(owner1);
	  this.table1[0] = SQLOperations.addDoubleQuoteForOracle(table1);
	  this.column1[0] = SQLOperations.addDoubleQuoteForOracle(column1);
	  this.owner2[0] = SQLOperations.addDoubleQuoteForOracle(owner2);
      this.table2[0] = SQLOperations.addDoubleQuoteForOracle(table2);
      this.column2[0] = SQLOperations.addDoubleQuoteForOracle(column2);
      this.join[0] = (owner1 == null || owner1.isEmpty() ? "" : this.owner1[0]+".")+this.table1[0]+"."+this.column1[0]+"="+
                     (owner2 == null || owner2.isEmpty() ? "" : this.owner2[0]+".")+this.table2[0]+"."+this.column2[0];

	}

	public boolean isComposite() {
	    if (join.length==2) return true;
	    return false;
	}
	
	public static String[] splitCompositJoin(String join) {
	   JoinString joins = new JoinString(join);
	   return joins.join;
	}
	
    /**
     * Exact, case-sensitive match against either side of any condition.
     */
    public boolean tableAndColumnExistInJoin(String tbl, String col) {
      for (int i=0; i<=table1.length-1; i++) {
    	  if (table1[i].equals(tbl) && column1[i].equals(col)) return true;
    	  if (table2[i].equals(tbl) && column2[i].equals(col)) return true;
      }
      return false;
    }
	
    /**
     * Each static accessor parses the string again; ind must be 0, or 1 for a composite join.
     */
    public static String getTableColumn1(String join, int ind) {
		JoinString js = new JoinString(join);
      return js.table1[ind]+"."+js.column1[ind]; 
	}
 
    public static String getTable1(String join, int ind) {
		JoinString js = new JoinString(join);
      return js.table1[ind]; 
	}

    public static String getColumn1(String join, int ind) {
		JoinString js = new JoinString(join);
       return js.column1[ind]; 
	}

    public static String getTableColumn2(String join, int ind) {
		JoinString js = new JoinString(join);
      return js.table2[ind]+"."+js.column2[ind]; 
	}
 
    public static String getTable2(String join, int ind) {
		JoinString js = new JoinString(join);
		return js.table2[ind]; 
	}

    public static String getColumn2(String join, int ind) {
		JoinString js = new JoinString(join);
		   return js.column2[ind]; 
	}

    public static String[] getColumn2s(String join) {
    	JoinString js = new JoinString(join);
    	return js.column2; 
    }
    
    public static String[] getColumn1s(String join) {
    	JoinString js = new JoinString(join);
    	return js.column1; 
    }

	/**
	 * Same composite test as the parsing constructor, without building the arrays.
	 */
	public static boolean isCompositeJoin(String join) {
		int ef = join.indexOf("=");
		int el = join.lastIndexOf("=");
		if (ef<el) {
		   int split = join.substring(ef,el).toLowerCase().indexOf(" and ");
		   if (split>0) {
			   return true;
		   }
		}
		return false;			
	}

	public String[] getJoin() {
		return join;
	}

	public String getJoin(int ind) {
		return join[ind];
	}

	public static String getTableColumn1(String join) {
 		return getTableColumn1(join,0);
	}

	public static String getTableColumn2(String join) {
 		return getTableColumn2(join,0);
	}

	public static String getTable1(String join) {
		return getTable1(join,0);
	}

	public static String getColumn1(String join) {
		return getColumn1(join,0);
	}

	public static String getTable2(String join) {
		return getTable2(join,0);
	}

	public static String getColumn2(String join) {
		return getColumn2(join,0);
	}

	public String getTableColumn1(int ind) {
	    return table1[ind]+"."+column1[ind]; 
	}

  public String getTableColumn2(int ind) {
      return table2[ind]+"."+column2[ind]; 
	}
 
    public String getTable1(int ind) {
	      return table1[ind]; 
		}
 
    public String getColumn1(int ind) {
	       return column1[ind]; 
	}

	public String getTable2(int ind) {
	      return table2[ind];
	}

	public String getColumn2(int ind) {
	   return column2[ind];
	}

	/**
	 * Removes the trailing five characters of the last " and ".
	 */
	public String toString() {
		String res = "";
		for (String lj:join) {
			res += lj+" and ";
		}
		res = res.substring(0,res.length()-5);
		return res;
	}
	
	/**
	 * Swaps the left and right arrays, then rebuilds each condition's text, omitting null or empty
	 * owners.
	 */
	private void reverse() {
		String[] tmp = column1;
		column1 = column2;
		column2 = tmp;
		tmp = table1;
		table1 = table2;
		table2 = tmp;
		tmp = owner1;
		owner1 = owner2;
		owner2 = tmp;
	    for (int i=0; i<join.length; i++) {
	        this.join[i] = (owner1[i] == null || owner1[i].isEmpty() ? "" : owner1[i]+".")+table1[i]+"."+column1[i]+"="+
                       (owner2[i] == null || owner2[i].isEmpty() ? "" : owner2[i]+".")+table2[i]+"."+column2[i];
	    }	
	}
	
	/**
	 * "A.B.C=D.E.F" becomes "D.E.F=A.B.C"; each condition of a composite join is reversed in place
	 * and rejoined with " and ".
	 */
	public static String getReverseJoinString(String str) {
		JoinString join = new JoinString(str);
		join.reverse();
		String res = join.getJoin(0);
        for (int i=1; i<join.getJoin().length; i++)
            res+=" and "+join.getJoin(i);
        return res;
	}
}
