/*
 * Names a cache tuple, holds its list of hierarchy-level pairs, and offers comparisons between
 * tuples plus JSON-style output. contains and containsHier scan the list linearly; equals and
 * equalsInHiers build on them by first comparing sizes and then checking that each own pair, or
 * hierarchy, appears in the other tuple. existsInList applies equals to each value of a map of
 * tuples.
 */
package oracle.analysis.oav;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.schema.analysis.util.StringHelper;

public class OavApexCacheTuple {
	private String tupleName;
	private List<OavApexCacheHierLevel> cacheTuple;
	
	public OavApexCacheTuple() {

	}
	
	public List<OavApexCacheHierLevel> getCacheTuple() {
		return cacheTuple;
	}

	public void setCacheTuple(String name, List<OavApexCacheHierLevel> cacheTuple) {
		this.cacheTuple = cacheTuple;
		this.tupleName = name;
	}
	
	public String getTupleName() {
		return tupleName;
	}

	public void setTupleName(String tupleName) {
		this.tupleName = tupleName;
	}
	
	public boolean contains(String hier, String level) {
		if (cacheTuple == null) return false;
		
		for (OavApexCacheHierLevel hierLevel : cacheTuple) {
			if (hierLevel.getHierName().equals(hier) && hierLevel.getLevelName().equals(level)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Order is ignored: {A,L1},{B,L2} equals {B,L2},{A,L1}. Containment is checked one way only,
	 * so {A,L1},{A,L1} also equals {A,L1},{B,L2}. Both lists must be non-null. This overloads
	 * Object.equals and does not override it.
	 */
	public boolean equals(OavApexCacheTuple otherCacheTuple) {
		//not same size, so not equal
		if (this.cacheTuple.size() != otherCacheTuple.getCacheTuple().size()) {
			return false;
		}
		
		for (OavApexCacheHierLevel hierLevel : this.cacheTuple) {
			if (!otherCacheTuple.contains(hierLevel.getHierName(), hierLevel.getLevelName())) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Only the map's values are compared; the keys serve just to look them up.
	 */
	public boolean existsInList(HashMap<Integer, OavApexCacheTuple> caches) {
		ArrayList<Integer> cacheKeys = new ArrayList<Integer>(caches.keySet());
		
		for (Integer queryHash: cacheKeys) {
			OavApexCacheTuple currTuple = caches.get(queryHash);
			if (currTuple.equals(this)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Like equals but matches on hierarchy names only, so {A,L1} and {A,L2} count as equal.
	 */
	public boolean equalsInHiers(OavApexCacheTuple otherCacheTuple) {
		//not same size, so not equal
		if (this.cacheTuple.size() != otherCacheTuple.getCacheTuple().size()) {
			return false;
		}
		
		for (OavApexCacheHierLevel hierLevel: this.cacheTuple) {
			if (!otherCacheTuple.containsHier(hierLevel.getHierName())) {
				return false;
			}
		}
		return true;
	}
	
	public boolean containsHier(String hier) {
		if (cacheTuple == null) return false;
		
		for (OavApexCacheHierLevel hierLevel : cacheTuple) {
			if (hierLevel.getHierName().equals(hier)) {
				return true;
			}
		}
		return false;
	}
	
	public ArrayList<String> getHierList() {
		ArrayList<String> results = new ArrayList<String>();
		
		for (OavApexCacheHierLevel hierLevel: cacheTuple) {
			results.add(hierLevel.getHierName());
		}
		
		return results;
	}
	
	public String toString(int level) {
		int count = 0;
	    StringBuilder res = new StringBuilder();
	    res.append(" {\n");
	    res.append(StringHelper.genLine("tupleName", tupleName, level));
	    if (cacheTuple != null) {
	    	count = cacheTuple.size();
	    	res.append(StringHelper.genLine("cacheTuple", level)+"[");
	    	for (OavApexCacheHierLevel cacheHierLevel : cacheTuple) {
	    		// The last pair is followed by a space instead of a comma.
	    		res.append(cacheHierLevel.toString(level+1)+(--count== 0 ? " " : ","));
	    	}
        	res.append("] ");
	    }
	    res.append(StringHelper.genIndent("}", level));
	    return res.toString();
	}

}
