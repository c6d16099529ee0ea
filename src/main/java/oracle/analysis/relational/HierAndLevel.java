/*
 * Pairs a hierarchy name with a level name.
 */
package oracle.analysis.relational;

public class HierAndLevel {
	public String hierName;
	public String levelName;
	
	public HierAndLevel (String hier, String level)
	{
		hierName = hier;
		levelName = level;
	}
}
