/*
 * Derives names for a cube's measure dimension, dimensions, attribute dimensions and columns from
 * the header text in autoCubeData, then renders the cube as a text outline. generateColumnNames is
 * the naming entry point. It clears the name lists and calls generateDimensionsNames: the measure
 * dimension goes at index 0, dimensions 1..dimcnt follow, then the attribute names. It then picks
 * column names. Every name taken is recorded upper-cased in dimHash or colHash, so a later clash
 * gets a _1, _2 suffix. printCube and the getFK methods read the lists and column groups that
 * naming fills in.
 */
package oracle.schema.analysis.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Properties;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.SQLOperations;

/**
 * Builds dimension, attribute and column names for a cube and prints the cube outline.
 */
public class AutoCubeBuild {
	private static AnalysisLogger   LOG = AnalysisLogger.createLogger(AutoCubeBuild.class);
	public AutoCubeData  			 autoCubeData;
	/**
	 * Copied from autoCubeData.nf once at construction and used as the upper bound of the column
	 * loops (ids 1..nf).
	 */
	private int                      nf;
	/**
	 * Upper-cased dimension and attribute names already taken, plus the reserved words; every
	 * value put is 0, so only the keys matter. It is replaced with a new map at the start of
	 * generateDimensionsNames.
	 */
	private HashMap<String,Integer>  dimHash;
	/**
	 * Upper-cased column names already handed out; created in generateColumnNames and read by
	 * generateUniqColumnName.
	 */
	private HashMap<String,Integer>  colHash;
	/**
	 * Indexed by dimension id; set by generateDimensionName when a usable common name was found,
	 * and read by generateAttDimensionName to decide whether to drop a header's leading part.
	 */
	private boolean[]                commonFound;
	private HashMap<String,Integer>  ilegalNamesList;
	/**
	 * Set by printCube; when true, printDimension appends the dimension id after the keyword.
	 */
	private boolean                  debug      = false;
	public String                    jdbc;
	/**
	 * Characters stripped, repeatedly, from the start of a name by
	 * removeRegularOtlRestrictedChars.
	 */
	private static String            restrictedFirstChar      = "@\\{}'-=<().+'_| ";
	/**
	 * Characters deleted wherever they occur in a name.
	 */
	private static String            restrictedEverywhereChar = "\t\"[]" ;
	
	/**
	 * commonFound is allocated here, so it exists before any generateDimensionName call; a later
	 * change to autoCubeData.nf is not seen by this object.
	 */
	public AutoCubeBuild(AutoCubeData autoCubeData) {
		this.autoCubeData = autoCubeData;
		this.nf           = autoCubeData.nf;
		commonFound       = new boolean[(nf*2)+1];
		ilegalNamesList   = new HashMap<String,Integer>();
		ilegalNamesLoad(ilegalNamesList);
	}

	/**
	 * Label for a column without the empty-cell percentage.
	 */
	public String PF(int colId) {
		return PF(colId,false,this.autoCubeData);
	}
	
	/**
	 * Builds a short column label: a type letter and the id, the distinct-value count in brackets,
	 * optionally the share of empty cells in braces, and the column name in parentheses. Letters
	 * are t text, n integer, f float, D date, B boolean, E empty, U unknown, ? otherwise. Example:
	 * integer column 3 with 12 distinct values, 5 empty cells in 20 rows, percentage on, name Qty
	 * gives n3[12]{25%}(Qty).
	 */
	public static String PF(int colId,boolean displayEmptyPercentage,AutoCubeData autoCubeData) {
		String  tmp = new String();
		boolean allForced = autoCubeData.tableFormatScanner.hint[0].isHardHint();
		long    nulCNT    = autoCubeData.tableFormatScanner.getNulCount(colId);
		
		// A hard first hint forces every column to the text letter and a [0] count, ignoring
		// detected types and counts.
		if (allForced) {
			tmp = "t"+colId;
		}
		else if (autoCubeData.tableFormatScanner.getColTypes() !=null) {
			switch(autoCubeData.tableFormatScanner.getColType(colId)) {
			case TEXT:    tmp = "t"+colId;  break;
			case INTEGER: tmp = "n"+colId;  break;
			case FLOAT:   tmp = "f"+colId;  break;
			case DATE:    tmp = "D"+colId;  break;
			case BOOLEAN: tmp = "B"+colId;  break;
			case EMPTY:   tmp = "E"+colId;  break;
			case UNKNOWN: tmp = "U"+colId;  break;
			default:      tmp = "?"+colId;  break;
			}
		}
		else tmp = "?"+colId;
		
		if (allForced) {
			tmp +="[0]";
		} 
		else {
			if (autoCubeData.uniqCount != null) tmp+="["+autoCubeData.uniqCount[colId]+"]";
			// Integer division after multiplying by 100, so the percentage is rounded down: 1
			// empty cell in 3 rows shows 33%.
			if (nulCNT > 0 && (displayEmptyPercentage)) tmp += "{"+(nulCNT*100)/(autoCubeData.tableFormatScanner.nr)+"%}";
		}
		tmp += "("+autoCubeData.getDimensionColName(colId)+")";
		return tmp;
	}
	
	
	public static String removeRegularOtlRestrictedChars(String name) {
		String c;
		for (int i = 0; i < restrictedEverywhereChar.length(); i++){
			c    = restrictedEverywhereChar.substring(i,i+1);
		    name = name.replace(c, "");
		} 
		int i=0;
		// An empty name ends the loop, so charAt(0) is not reached on an empty string.
		if (name != null) while ((i < restrictedFirstChar.length()) && (!(name.equals("")))){
			char c1 = restrictedFirstChar.charAt(i);
			if (name.charAt(0)==c1) {
				name = name.substring(1);
				i   = 0;
			}
			else i++;
		}
	    return(name.trim());
	}
	
	 /**
	  * Fills whichever map is passed, not the dimHash field. A generated dimension or attribute
	  * name equal to one of these words, ignoring case, then gets a _1 style suffix.
	  */
	 private void ilegalNamesLoad(HashMap<String,Integer> dimHash) {
         dimHash.put("ALL",0);
         dimHash.put("AND",0);
         dimHash.put("ASSIGN",0);
         dimHash.put("AVERAGE",0);
         dimHash.put("CALC",0);
         dimHash.put("CALCMBR",0);
         dimHash.put("COPYFORWARD",0);
         dimHash.put("CROSSDIM",0);
         dimHash.put("CURMBRNAME",0);
         dimHash.put("DIM",0);
         dimHash.put("DIMNAME",0);
         dimHash.put("DIV",0);
         dimHash.put("DYNAMIC",0);
         dimHash.put("EMPTYPARM",0);
         dimHash.put("EQ",0);
         dimHash.put("EQOP",0);
         dimHash.put("EXCEPT",0);
         dimHash.put("EXP",0);
         dimHash.put("EXPERROR",0);
         dimHash.put("FLOAT",0);
         dimHash.put("FUNCTION",0);
         dimHash.put("GE",0);
         dimHash.put("GEN",0);
         dimHash.put("GENRANGE",0);
         dimHash.put("GROUP",0);
         dimHash.put("GT",0);
         dimHash.put("ID",0);
         dimHash.put("IDERROR",0);
         dimHash.put("INTEGER",0);
         dimHash.put("LE",0);
         dimHash.put("LEVELRANGE",0);
         dimHash.put("LOOPBLOCK",0);
         dimHash.put("LOOPPARMS",0);
         dimHash.put("LT",0);
         dimHash.put("MBR",0);
         dimHash.put("MBRNAME",0);
         dimHash.put("MBRONLY",0);
         dimHash.put("MINUS",0);
         dimHash.put("MISSING",0);
         dimHash.put("MUL",0);
         dimHash.put("MULOP",0);
         dimHash.put("NE",0);
         dimHash.put("NON",0);
         dimHash.put("NONINPUT",0);
         dimHash.put("NOT",0);
         dimHash.put("OR",0);
         dimHash.put("PAREN",0);
         dimHash.put("PARENPARM",0);
         dimHash.put("PERCENT",0);
         dimHash.put("PLUS",0);
         dimHash.put("RELOP",0);
         dimHash.put("SET",0);
         dimHash.put("SKIPBOTH",0);
         dimHash.put("SKIPMISSING",0);
         dimHash.put("SKIPNONE",0);
         dimHash.put("SKIPZERO",0);
         dimHash.put("TO",0);
         dimHash.put("TOLOCALRATE",0);
         dimHash.put("TRAILMISSING",0);
         dimHash.put("TRAILSUM",0);
         dimHash.put("UMINUS",0);
         dimHash.put("UPPER",0);
         dimHash.put("VARORXMBR",0);
         dimHash.put("XMBRONLY",0);
         dimHash.put("$$$UNIVERSE$$$",0);
         dimHash.put("#MISSING",0);
         dimHash.put("#MI",0);
	 }
	 
		/**
		 * Case-sensitive longest shared leading run; null on either side yields an empty string.
		 * Example: 'Product.Name' and 'Product.Code' give 'Product.'.
		 */
		public static String greatestCommonPrefix(String a, String b) {
			  if ((a == null) || (b == null)){
				  return("");
			  } 
			  int minLength = Math.min(a.length(), b.length());
			  for (int i = 0; i < minLength; i++) {
				  if (a.charAt(i) != b.charAt(i)) {
					  return(a.substring(0, i));
				  }
			  }
			  return(a.substring(0, minLength));
		}		   
    
	    /**
	     * Makes an attribute dimension name from the column's header text; an empty header becomes
	     * 'Attribute'.
	     */
	    private String generateAttDimensionName(int colId) {
			String baseName = removeRegularOtlRestrictedChars(autoCubeData.headerText.get(colId));
			
			if (baseName.length()<1) {
				baseName = "Attribute";
			}
			// The separator is the first '.', else '_', else space; a position of 0 or -1 moves on
			// to the next candidate.
			int split   = baseName.indexOf(".");
			  if (split<1) split = baseName.indexOf("_");
			  if (split<1) split = baseName.indexOf(" ");
			  
			  // The leading part is dropped only when the separator sits past position 3 and the
			  // commonFound entry reached through base[attribute[colId]] is set. Example:
			  // 'Store.Region' becomes 'Region'.
			  if ((split > 3) && commonFound[autoCubeData.base[autoCubeData.attribute[colId]]]) {
				  baseName = baseName.substring(split + 1);
			  }
			  // Names over 29 characters are cut to 27, and one trailing separator is removed when
			  // the name extends past the split point.
			  if (baseName.length()>29) baseName = baseName.substring(0, 27);
			  if (((split + 1) < baseName.length())) {
				  char c = baseName.charAt(baseName.length()-1);
				  if (c == '.' || c=='_' || c==' ') baseName = baseName.substring(0, baseName.length()-1);
			  }
			  baseName = removeRegularOtlRestrictedChars(baseName);
			  // Only names of two or more characters are recased, e.g. 'REGION' becomes 'Region'.
			  if (baseName.length()>1)
				  baseName = baseName.substring(0,1).toUpperCase()+ baseName.substring(1).toLowerCase().trim();
			  
			 return(baseName);
		    }	
	    
    
	/**
	 * Names dimension dimId from the headers of its generation columns D: the first column is used
	 * when naming by generations, the last otherwise. Unless the first column has a hard dimension
	 * hint or intrinsic hints give a usable reference name, the name is the common prefix of the
	 * headers of all generation columns and of the alias and attribute columns tied to them. Also
	 * sets commonFound[dimId].
	 */
	private String generateDimensionName(int dimId) {
		ArrayList<Integer> D = autoCubeData.dimGenColumns.get(dimId);
		
		// A dimension with no columns gets an empty name; addDimensionName still records it at its
		// index.
		if (D.size()==0) return("");
		
		int colId;
		if (autoCubeData.getNamingPriority() == AutoCubeData.NamingPriority.GENERATIONS) {
			colId = D.get(0).intValue();		      
		} else {
			colId = D.get(D.size()-1).intValue();
		}
		    
		String baseName = autoCubeData.headerText.get(colId);
		baseName = removeRegularOtlRestrictedChars(baseName);
		int numberOfFieldsmMergedIntoCompactName = 0;
		
		String commonName = autoCubeData.tableFormatScanner.hint[0].getReferenceObjectName(D.get(D.size()-1).intValue());
		// A reference name is rejected when null, or shorter than 3 characters and either empty or
		// not starting with a letter or digit: 'AB' is kept, '#A' is not.
		if ((!autoCubeData.tableFormatScanner.hint[0].isHardDimensionHint(D.get(0).intValue())) &&
    	    ((!autoCubeData.tableFormatScanner.hint[0].isIntrinsicHints())
    	    	|| (commonName==null)
    	    	|| (commonName.length()<3 && ((commonName.length()<1) || (!Character.isLetterOrDigit(commonName.toCharArray()[0])))))
    	    ) {
		   commonName = "";
		   // When most headers hold one dot, only the part before the dot seeds the prefix, e.g.
		   // 'Time.Year' starts as 'Time'.
		   if (autoCubeData.tableFormatScanner.hint[0].areMostHeadersWithOneDot() && (baseName.indexOf(".") > 0)) {
			   commonName = baseName.substring(0, baseName.indexOf("."));
		   } else {
			   commonName = baseName;
		   }
		
		   // The loop stops at the first column id 0. Each header folded into the prefix is
		   // counted, because the fallback below depends on that count.
		   for (int j = 0; (j < D.size()) && (D.get(j).intValue() != 0); j++) { 
			 if (baseName == "") {
				 baseName = removeRegularOtlRestrictedChars(autoCubeData.headerText.get(D.get(0).intValue()));
			 }
			 commonName = greatestCommonPrefix(commonName, removeRegularOtlRestrictedChars(autoCubeData.headerText.get(D.get(j).intValue())));
			 numberOfFieldsmMergedIntoCompactName++;
		      
			 // Aliases and attributes pointing at this generation column narrow the prefix too.
			 for (int n = 1; n <= nf; n++) {
				 if (autoCubeData.alias[n] == D.get(j).intValue()) {
			         commonName = greatestCommonPrefix(commonName, removeRegularOtlRestrictedChars(autoCubeData.headerText.get(n)));
			         numberOfFieldsmMergedIntoCompactName++;
				 }
			     if (autoCubeData.attribute[n] == D.get(j).intValue()) {
				     commonName = greatestCommonPrefix(commonName, removeRegularOtlRestrictedChars(autoCubeData.headerText.get(n)));
				     numberOfFieldsmMergedIntoCompactName++;
			     }
			 }
		  }
       } else {
    	  // Hinted path: the reference name, or the last generation column's header when that name
    	  // is empty, is used without prefix matching, and the merge count stays 0.
    	  if ((commonName==null)||(commonName.equals("")))
    		  commonName = autoCubeData.headerText.get(D.get(D.size()-1).intValue());
    	  commonName = removeRegularOtlRestrictedChars(commonName);
       }

		   
       // Three characters make a usable common name; with a hard dimension hint one character is
       // enough.
       this.commonFound[dimId] = (commonName.length() > 2)
       		|| ((autoCubeData.tableFormatScanner.hint[0].isHardDimensionHint(D.get(0).intValue())) && (commonName.length()>0));
		  
       // A prefix that is too short or longer than 29 characters falls back to the base header,
       // cut at its dot when HeaderHint.splitMakesSense allows. This fallback is skipped only when
       // exactly one header was merged.
       if ((!this.commonFound[dimId] || commonName.length()>29) && numberOfFieldsmMergedIntoCompactName!=1) { 
    	   int split = (baseName.indexOf("."));
    	   
    	   if (HeaderHint.splitMakesSense(baseName,split)) {
	           commonName = baseName.substring(0, split);
    	   }
    	   else
	           commonName = baseName;
		   }
       
       // An empty result becomes Dim plus the id, e.g. Dim4.
       if (commonName.length() == 0) {
    	   commonName =  "Dim"+dimId;
       }
			
	   int split = (commonName.indexOf("."));
	   if (HeaderHint.splitMakesSense(baseName,split)) {
           commonName = commonName.substring(0, split);
	   }
	   
   	   // Names over 29 characters are cut to 27, then one trailing '.', '_' or space is dropped
   	   // and restricted characters are removed again.
   	   if (commonName.length()>29) {
   		   commonName = commonName.substring(0, 27);
   	   }
   	   char c = commonName.charAt(commonName.length()-1);	
       if ( c=='.' || c=='_' || c==' ') {
    		  commonName = commonName.substring(0, commonName.length()-1);
       }
	   commonName = removeRegularOtlRestrictedChars(commonName);
	   return(commonName);
	}

	/**
	 * Uses the reference name of each measure column that findObjectCIdByName does not resolve to
	 * a column id above 0. Once two of these differ, the name stays empty. An empty result, or no
	 * such columns, gives 'Measures': Sales and Sales give Sales, while Sales and Cost give
	 * Measures.
	 */
	private String generateMeasureDimName() {
		String measureDimName  = "";
		int cntTop = 0;
		// use the common top-level reference name of the measures, if there is exactly one
		for (int cId=1;cId<=nf;cId++) {
			if (autoCubeData.measure[cId]) {
				String refObjName = autoCubeData.tableFormatScanner.hint[0].getReferenceObjectName(cId);
				if (autoCubeData.tableFormatScanner.hint[0].findObjectCIdByName(refObjName)<=0) {
					cntTop++;
					if (cntTop==1)        measureDimName = refObjName;
					else if (!(measureDimName.equals(refObjName))) measureDimName = "";
				}
			}
		}
		if (!measureDimName.isEmpty()) {
			return removeRegularOtlRestrictedChars(measureDimName);
		}
		return "Measures";
	}
		
	/**
	 * Clashes are checked ignoring case, and the lowest free suffix is taken: with SALES and
	 * SALES_1 taken, Sales becomes Sales_2. dimNames.add at dimId needs dimId entries already
	 * present, so dimensions must be added in id order.
	 */
	private String addDimensionName(int dimId,String dimName) {
		if (dimHash.containsKey(dimName.toUpperCase())) { // if duplicate name add _1 _2 suffix
			int cnt=1;
			while (dimHash.containsKey(dimName.toUpperCase()+"_"+cnt)) cnt++;
			dimName += "_" + cnt;
		}
		dimHash.put(dimName.toUpperCase() , 0);
		autoCubeData.dimNames.add(dimId,dimName.trim());
		return(dimName);					
	}
	
	
	/**
	 * Rebuilds dimHash with the measure name and the reserved words, places the measure dimension
	 * at index 0 and dimensions 1..dimcnt in order. It then names each column that is an attribute
	 * or an alias. attNames.set needs nf+1 slots already, which generateColumnNames creates first.
	 */
	private void generateDimensionsNames() {
		// create dimension names
		dimHash = new HashMap<String, Integer>();
		String measureName = generateMeasureDimName();
	    ilegalNamesLoad(dimHash);
	    dimHash.put(measureName.toUpperCase(),0);
	    autoCubeData.dimNames.add(0,measureName);

		for (int i=1;i<=autoCubeData.dimcnt;i++) {
			String dimName = generateDimensionName(i);
			addDimensionName(i,dimName);	
		}
	    
		// Attribute names get the same _n suffix rule against dimension names and earlier
		// attribute names.
		for (int n=1;n<=nf;n++) if (autoCubeData.attribute[n]!=0 || autoCubeData.alias[n]!=0) {
			String attName = generateAttDimensionName(n);
			if (dimHash.containsKey(attName.toUpperCase())) {//check for duplicate name and add _1 _2 suffix
				int cnt=1;
				while (dimHash.containsKey(attName.toUpperCase()+"_"+cnt)) cnt++;
				attName += "_" + cnt;
			}
			dimHash.put(attName.toUpperCase() ,0);
			autoCubeData.attNames.set(n,attName.trim());
	    }
	}	
	
	/**
	 * Returns the name unchanged if neither map holds it, ignoring case. Otherwise it appends the
	 * lowest _n free in both maps: Region taken as a dimension gives Region_1. The caller records
	 * the result in colHash.
	 */
	private String generateUniqColumnName(String colName) {
	    if (!dimHash.containsKey(colName.toUpperCase()) && !colHash.containsKey(colName.toUpperCase())) {
		    return(colName);
	    }
	    int cnt=1;
	    while (dimHash.containsKey(colName.toUpperCase()+"_"+cnt) || colHash.containsKey(colName.toUpperCase()+"_"+cnt)) cnt++;
		colName += "_" + cnt;
	    return(removeRegularOtlRestrictedChars(colName));
	}
		
	// Generates unique dimension, attribute and column names
	public void generateColumnNames() {
		
		int measureCount = 0;
		
	    // Fresh maps and cleared lists let a repeated call rebuild every name; the positional add
	    // calls below depend on the lists starting empty.
	    colHash  = new HashMap<String,Integer>();
	    dimHash  = new HashMap<String,Integer>();
		
	    autoCubeData.colNames.clear();
	    autoCubeData.attNames.clear();
	    autoCubeData.dimNames.clear();
		
		// Gives attNames one empty slot per id 0..nf while counting measures.
		for (int i=0;i<=nf;i++) {
            autoCubeData.attNames.add("");
			if (autoCubeData.measure[i])
				measureCount++;
		}
	    // Placeholder so colNames is indexed by column id 1..nf.
	    autoCubeData.colNames.add(0,"");	    
	    ilegalNamesLoad(dimHash);

	    generateDimensionsNames();
		
		// Reserves dimension names of non-empty dimensions and non-empty attribute names, so a
		// column with the same name gets a suffix outside the OAV modes.
		for (int i=0;i<=autoCubeData.dimcnt;i++) {
			if (autoCubeData.dimGenColumns.get(i).size()>0) {
				dimHash.put(autoCubeData.dimNames.get(i).toUpperCase(),0);
			}
		}
	    for (int i=1;i<=nf;i++) {
	    	if ((autoCubeData.attribute[i]!=0) && (autoCubeData.attNames.get(i)!="")) {
	    	 	dimHash.put(autoCubeData.attNames.get(i).toUpperCase(),0);
	      	}
	    }
	    for (int n=1;n<=nf;n++) {
			String colName  = autoCubeData.headerText.get(n);
			
	    	if (autoCubeData.measure[n] && 
	    		(measureCount>1 || autoCubeData.dimNames.get(0).length()>3)) { // if more than one measure or measure name is longer than 3 letters
	    		// Takes the first hint's object name and strips the measure dimension name from
	    		// its front: with measure dimension Sales, 'Sales Amount' gives 'Amount'. An empty
	    		// result falls back to the header.
	    		colName = autoCubeData.tableFormatScanner.hint[0].getObjectName(n);
	    		colName = removePrefix(autoCubeData.dimNames.get(0),colName);
	    		if (colName.isEmpty()) colName = autoCubeData.headerText.get(n);
	    	}
	    	colName = removeRegularOtlRestrictedChars(colName);
	    	// An attribute column with a hard attribute hint takes its attribute name as its
	    	// column name.
	    	if ((autoCubeData.attribute[n] != 0) && 
	    	    (autoCubeData.attNames.get(n)!="") && 
	    	    (autoCubeData.tableFormatScanner.hint[0].isHardAttributeHint(n))) 
	    	    	colName  = autoCubeData.attNames.get(n);
	    		
       		// A clash with an earlier column name triggers renaming. A clash with a dimension or
       		// attribute name does so only outside the OAV designation modes. Attribute columns
       		// keep their name even on a clash.
       		if (
       			(colHash.containsKey(colName.toUpperCase())) || 
       			(!(autoCubeData.origDimDesignationMode == AutoCubeData.DimDesignationMode.DIM_DESIGNATION_MODE_OAV || autoCubeData.isOAV() || isOAVDim())		       
		       	   && dimHash.containsKey(colName.toUpperCase()))) {
					if (autoCubeData.attribute[n]==0)
						colName = generateUniqColumnName(colName);
       		}
       		
       		colHash.put(colName.toUpperCase(),0);
    	    // colNames.add at n relies on columns being processed in id order after the slot-0
    	    // placeholder.
    	    autoCubeData.colNames.add(n,colName.trim());
	    }	    
	    // Hands the finished list to the first hint.
	    autoCubeData.tableFormatScanner.hint[0].setColNames(autoCubeData.colNames);
	}
	
	/**
	 * Case-insensitive. The prefix is removed only when strictly shorter than the name, together
	 * with one following space, dot or underscore: 'Measures' and 'measures_Qty' give 'Qty', while
	 * a name equal to the prefix is returned whole.
	 */
	private String removePrefix(String prefix,String colName) {
		if (colName.toLowerCase().startsWith(prefix.toLowerCase()) && prefix.length()<colName.length()) { // check if the column name starts with the prefix
			int  spl = prefix.length();
			char ch = colName.charAt(spl);
			if (ch==' '||ch=='.'||ch=='_') spl++;
			colName = colName.substring(spl);
			return(colName);
		}
		
		
		return(colName);	
	}
	
	private String printDimension(ArrayList<Integer> D,ArrayList<Integer> A,int dimId,ArrayList<String> joinList) {
		return (printDimension(D, A, dimId,joinList,""));
	}
	
	/**
	 * Renders one dimension as text. If autoCubeData finds an external dimension for its base
	 * column, that is printed instead. A composite join is printed only by the dimension whose
	 * base column is the join's first FK column, or that the join reports as its first column; the
	 * other counterparts print nothing. Otherwise each generation line shows the PF label with its
	 * aliases, UDAs and attributes.
	 */
	private String printDimension(ArrayList<Integer> D,ArrayList<Integer> A,int dimId,ArrayList<String> joinList,String tab) {	
		if (D.size()<1) return("");
		
		String dim = " Dimension";
		if (autoCubeData.isTimeDimension(dimId)){
			dim = " TimeDimension";
		}
		
		int    fkColId   = D.get(0).intValue();
		String fkColName = autoCubeData.headerText.get(fkColId);
		
		AutoCubeDim autoCubeDim = autoCubeData.findExternalDim(autoCubeData.dimbase[dimId],joinList);
		if (autoCubeDim != null) {
			if ( (!autoCubeDim.isCompositeJoin()) ||  	
					// pick external comp. dim. here, so that other counterparts are ignored
					(autoCubeDim.isCompositeJoin() && ((autoCubeDim.getFKColumnNumber()[0] == autoCubeData.dimbase[dimId]) || 
					(autoCubeDim.isCompositeFirstColumnJoin(fkColName))))) {
			dim = autoCubeDim.isCompositeJoin()?" ExternalCompositeDimension":" ExternalDimension";
			dim += (autoCubeDim.toString(joinList,""));			
			dim += " }\n";	
			}
			else
				dim = "";
		}
		else {
			if (debug) dim+=dimId;
			boolean OAVDim  = isOAVDim();
			dim += " (" +  (OAVDim?autoCubeData.getTableName():autoCubeData.dimNames.get(dimId)) + ") {\n";
		
			// Generations are numbered from the top: with three columns, index 0 prints as
			// generation2 and index 2 as generation0. A column with an alternate prints its list
			// index instead.
			for (int j=0;(j<D.size()) && (D.get(j).intValue() != 0); j++) {
				if (autoCubeData.alternate[D.get(j).intValue()]!=0) {
					dim += "  generation "+j+" Column "+PF(D.get(j).intValue()) +" alternate connect to "+PF(autoCubeData.alternate[D.get(j).intValue()]);
				}
				else {
					dim += "  generation" + (D.size() - j - 1) + "(" +
					autoCubeData.getDimensionGenName(D.get(j).intValue()) + ")" +
					" Column " + PF(D.get(j).intValue());
				}
				
				for (int n = 1; n <= nf; n++) {
					if (autoCubeData.alias[n]==D.get(j).intValue())
						dim = dim+" Alias "+PF(n);
					if (autoCubeData.uda[n]==D.get(j).intValue())
						dim = dim+" UDA "+PF(n);
				}
				for (int n = 1; n <= nf; n++) {
					// An attribute belongs here when its attribute chain ends at this column, so
					// attributes of attributes are listed under it too.
					if (getfirstColumnInChain(autoCubeData.attribute,n)==D.get(j).intValue()) {
						dim = dim+((autoCubeData.wasAlias!=null && autoCubeData.wasAlias[n]!=0)?" Att(WasAlias) ":" attribute ")+PF(n);
					}
				}	   
				dim+="\n";
			}
			dim += " }\n";
		}
		return(dim);
	} 
	
	/**
	 * Follows attribute[] links from index until the link is 0 or below or points at itself, and
	 * returns the column reached; it returns 0 when index has no link. With attribute[5]=3 and
	 * attribute[3]=3 the result is 3. The counter starts at the array length; after that many
	 * steps the method logs and returns 0, which ends a cycle.
	 */
	public static int getfirstColumnInChain(int[] attribute, int index) {
		int value = index;
		int nonFailCounter = attribute.length;
		
		if (attribute[value]==0) return(0);
		while (attribute[value]>0 && attribute[value]!=value) {
			value = attribute[value];
			if (--nonFailCounter < 0 ) {
				AnalysisLogger.log("problem detecting attributes of generation. checking column index "+index);
				return(0);
			}
		}
		
		return(value);
	}
	
	/**
	 * One line per column whose assigned flag is false, using PF labels.
	 */
	private String printUnAssigned() {
		String res ="";
		for (int i=1; i<=autoCubeData.nf; i++) {
			if (!autoCubeData.assigned[i]) { 
				res+=PF(i)+" not Assigned\n";
			}
		}
		return(res);
	}

	
	public String printCube(boolean b) {
		return printCube(b,null);
	}
	
	/**
	 * Reads the version property from project.properties on the class path. A read failure appends
	 * a fixed message instead, and a missing key appends null.
	 */
	private String getVersion(){
		String retVal="com.oracle.analysis.analysiscore.version = ";
		
		Properties properties=new Properties();
		
		try{
			properties.load(getClass().getClassLoader().getResourceAsStream("project.properties"));
			retVal=retVal+properties.getProperty("com.oracle.analysis.analysiscore.version");
		}
		
		catch(IOException e){
			retVal=retVal+"Could not read jar version";
		}
		
		return retVal;
	}
	
	/**
	 * Builds the outline: the version line, a Cube or Dim header, each non-empty dimension in name
	 * order, then the measure block with NRH, or only a closing brace in OAV dimension modes. NR
	 * and the unassigned columns follow. Also stores the debug flag that printDimension reads.
	 */
	public String printCube(boolean debug,ArrayList<String> joinList) {
	    this.debug = debug;
		boolean  OAVDim  =isOAVDim();
		String cube = "["+getVersion()+"]\n";
		long ordinalNumberSize = autoCubeData.tableFormatScanner.saxExcelAnalysis.getOrdinalNumberSize();
		
		if (debug) cube += (OAVDim?"Dim (":"Cube (")+ordinalNumberSize+") {\n";
		else       cube += (OAVDim?"Dim {\n":"Cube {\n");

		// Make sure that dimension names in print goes in defined order -- alphabetically
		ArrayList<String> sorttedDimNames =new ArrayList<String>();
		for (int i=1;i<=autoCubeData.dimcnt;i++) {
			if (autoCubeData.dimGenColumns.get(i).size()>0) 
				sorttedDimNames.add(autoCubeData.dimNames.get(i));
		}
		// Natural String order, so upper-case names sort before lower-case ones.
		Collections.sort(sorttedDimNames);

		// Print all dimensions 
	    for (;sorttedDimNames.size()>0;){
	    	String name = sorttedDimNames.remove(0);
	    	if (name==null||name.isEmpty()) continue;
	    	// The id is recovered by name; addDimensionName keeps names distinct ignoring case, so
	    	// the first match is the dimension itself.
	    	int dId = autoCubeData.dimNames.indexOf(name);
	    	if (dId < 0) continue;
			ArrayList<Integer> dim = autoCubeData.dimGenColumns.get(dId);
			ArrayList<Integer> at  = autoCubeData.attr.get(dId);
			if ( (dim!=null&&dim.size()>0) || 
				 (at !=null&&at.size()>0)     ) {
				cube += printDimension(dim,at,dId,joinList);
			}
		}
		// Print measure
        cube += (OAVDim?"}\n":printMeasures() + "NRH=" + autoCubeData.nrh + "\n");
		cube += "NR =" + autoCubeData.nr+ "\n";
		cube += printUnAssigned();
		return(cube);
	}
	/**
	 * True only for the OAV dimension and OAV snowflake dimension modes. The outline then uses the
	 * table name as the dimension name and omits the measure block.
	 */
	private boolean isOAVDim() {
		if ((autoCubeData.dimDesignationMode==AutoCubeData.DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM) || 
			(autoCubeData.dimDesignationMode==AutoCubeData.DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM))
			return true;
		return false;
	}


    /**
     * Without a measure root, lists measure columns in id order. Each gets a sum-duplicates mark,
     * plus the name from the column's own hint when the first hint marks a hard formula. With a
     * root, it walks the member tree.
     */
    private String printMeasures() {
    	String meas=" Measure (" + autoCubeData.dimNames.get(0) + ") {\n";
    	if (autoCubeData.getMeasureRoot()==null) {
    		for (int i=1; i<=nf; i++) 
    			if (autoCubeData.measure[i]) 
    				meas += "  Measure " + PF(i) + (autoCubeData.measureSumDuplicate[i]?"(Sum Duplicates)":"")
    				+(autoCubeData.tableFormatScanner.hint[0].isHardFormulaHint(i)?autoCubeData.tableFormatScanner.hint[i].getName():"") + "\n";
    	} else {
    		meas += printMeasures(autoCubeData.getMeasureRoot().getRoot(),"  ");
    	}
    	meas += " }\n}\n";
    	return(meas);
    }

    /**
     * Depth-first: each member prints, then its children one space deeper. Members that
     * findObjectCIdByName maps to a column id above 0 get the PF label and flags, others print
     * their plain name; null children are skipped.
     */
    private String printMeasures(Member top,String indent) {
    	String  str ="";
    	int     cId=0;
    	if (top==null) return ("");
    	for (Member t:top.getMember()) {
    		if (t==null) continue;
    		if ((cId = autoCubeData.tableFormatScanner.hint[0].findObjectCIdByName(t.getName()))<=0) {
    			str += indent + "Measure "  + t.getName()+"\n"+printMeasures(t,indent+" ");
    		} else {
    		    str += indent + "Measure " + PF(cId)+(autoCubeData.measureSumDuplicate[cId]?"(Sum Duplicates)":"")
    			+(autoCubeData.tableFormatScanner.hint[0].isHardFormulaHint(cId)?autoCubeData.tableFormatScanner.hint[cId].getName():"")
    			 +"\n" + printMeasures(t,indent+" ");
    		}
    	}
    	return(str);
    }

	/**
	 * True when the column's dimension name and the measure dimension name share a case-sensitive
	 * prefix of at least 3 characters: 'Sales' and 'SalesQty' share 'Sales'.
	 */
	public boolean isPartOfColumnNameOverlapsMeasureDimension(int colID) {
		String colName = autoCubeData.getDimensionColName(colID);
		String measureName = autoCubeData.getDimensionName(0);
		
		String common = greatestCommonPrefix(measureName, colName);
		
		if (common.length()>=3) {
			return(true);
		}
		return(false);
	}  
	
	/**
	 * Wraps measure column names containing a single quote in double quotes, in place in colNames,
	 * so it needs generateColumnNames to have run.
	 */
	public void fixMeasureNames() {
		for (int colID=1; colID<=nf; colID++) 
			if (autoCubeData.measure[colID]) {
				String name = autoCubeData.colNames.get(colID);
				if (name.contains("'")) {
					name = "\""+name+"\"";
					autoCubeData.colNames.set(colID,name);
				}
			}
	}


	/**
	 * Lists header names of columns used by dimensions 1 and up. Generation columns pass through
	 * SQLOperations; with onlyBase only the first is taken. Unless onlyBase, unquoted attribute
	 * headers follow. Ids of 0 or below are skipped, and the array sized by countColumnsUsed is
	 * trimmed to the entries filled.
	 */
	public String[] getFKNames(boolean onlyBase, long estMaxSize) {
		// count columns used for FK.
		int fkId=0;
		int size=countColumnsUsed();
		String[] fkList = new String[size+1];
		for (int dId=1; dId<autoCubeData.dimGenColumns.size();dId++) {
			for (int cId : autoCubeData.dimGenColumns.get(dId)) { 
				if (cId>0) fkList[fkId++] = SQLOperations.addDoubleQuoteForOracle(autoCubeData.headerText.get(cId));
				// With onlyBase the loop breaks after the first entry even when that id was 0 and
				// skipped.
				if (onlyBase) break;
			}
			if (!onlyBase) {
				for (int cId : autoCubeData.attr.get(dId)) {
					if (cId>0) fkList[fkId++] = autoCubeData.headerText.get(cId);
				}
		    }
		}
		return Arrays.copyOfRange(fkList, 0, fkId);
	}

	/**
	 * Upper bound of entries: the summed sizes of the generation and attribute lists for
	 * dimensions 1 and up, counting any 0 ids.
	 */
	private int countColumnsUsed() {
		int size=0;
		
		for (int dId=1; dId<autoCubeData.dimGenColumns.size();dId++) {
			size+=autoCubeData.dimGenColumns.get(dId).size();
			size+=autoCubeData.attr.get(dId).size();
		}
		return size;
	}

    /**
     * Same walk and skip rules as getFKNames but returns column ids, so for the same onlyBase both
     * arrays line up entry for entry.
     */
    public int[] getFKColId(boolean onlyBase, long estMaxSize) {
		// count columns used for FK.
		int fkId=0;
		int size=countColumnsUsed();
		int[] fkList = new int[size+1];
		for (int dId=1; dId<autoCubeData.dimGenColumns.size();dId++) {
			for (int cId : autoCubeData.dimGenColumns.get(dId)) { 
				if (cId>0) fkList[fkId++] = cId;
				if (onlyBase) break;
			}
			if (!onlyBase) {
				for (int cId : autoCubeData.attr.get(dId)) {
					if (cId>0) fkList[fkId++] = cId;
				}
		    }
		}
		return Arrays.copyOfRange(fkList, 0, fkId);
    }

}
