/*
 * Pairs a hierarchy name with a level name as one entry of a cache tuple, with a short toString
 * for logging and a toString(level) that writes both as a JSON-style object.
 */
package oracle.analysis.oav;

import oracle.schema.analysis.util.StringHelper;

public class OavApexCacheHierLevel {
	private String hierName;
	private String levelName;
	
	public OavApexCacheHierLevel(String hier, String level) {
		hierName = hier;
		levelName = level;
		
	}
	
	public String getHierName() {
		return hierName;
	}

	public void setHierName(String hierName) {
		this.hierName = hierName;
	}

	public String getLevelName() {
		return levelName;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}
	
	public String toString() {
		return "{ " + hierName + ", " + levelName + " }"; 
	}
	public String toString(int level) {
		StringBuilder res = new StringBuilder();
	    res.append(" {\n");
	    res.append(StringHelper.genLine("hierName", hierName, level));
	    // levelName closes the object, so it is written without a comma.
	    res.append(StringHelper.genLineNoComma("levelName", levelName, level));
	    res.append(StringHelper.genIndent("}", level));
	    return res.toString();
	}
	
}
