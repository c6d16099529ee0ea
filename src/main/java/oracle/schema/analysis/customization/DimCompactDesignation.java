/*
 * Keeps a serializable copy of a dimension's settings taken from an AutoCubeDim: its query,
 * connection, generation and column names, header text, generation columns, attributes, join,
 * name, foreign-key column, attribute names, column types, unique counts and parent column id. The
 * AutoCubeDim constructor fills every field from a live dimension, and generateAutoCubeDim builds
 * a fresh AutoCubeDim from the stored values. Getters and setters read and assign the fields
 * directly.
 */
package oracle.schema.analysis.customization;

import java.io.Serializable;
import java.util.ArrayList;

import oracle.schema.analysis.core.AutoCubeDim;
import oracle.schema.analysis.core.ColumnType;

/**
 * This class goes for the AutoCubeDim.
 */
public class DimCompactDesignation implements Serializable
{
	/**
	 * Java serialization checks this value against stored instances, so changing it stops earlier
	 * serialized objects from loading.
	 */
	private static final long serialVersionUID = 1L;
  private String query;
  private String essbaseConnection;
  private ArrayList<String> genNames;
  private ArrayList<String> colNames;
  private ArrayList<ArrayList<Integer>> dimGenColumns;
  private int[] attribute;
  private String dimJoin;
  private String dimName;
  /**
   * Only one foreign-key column is kept. The constructor takes element 0 of the dimension's array,
   * and generateAutoCubeDim writes back only to index 0.
   */
  private int FKColumnNumber;
  private ArrayList<String> attNames;
  private ColumnType[] columnTypes;
  private int[] uniqCount;
  private ArrayList<String> headerText;
  /**
   * Defaults to 0 when the no-argument constructor is used.
   */
  private int parentColumnId = 0;

  public int getParentColumnId()
  {
    return parentColumnId;
  }
  public void setParentColumnId(int parentColumnId)
  {
    this.parentColumnId = parentColumnId;
  }
  public String getQuery()
  {
    return query;
  }
  public void setQuery(String query)
  {
    this.query = query;
  }
  public String getEssbaseConnection()
  {
    return essbaseConnection;
  }
  public void setEssbaseConnection(String essbaseConnection)
  {
    this.essbaseConnection = essbaseConnection;
  }
  public ArrayList<String> getGenNames()
  {
    return genNames;
  }
  public void setGenNames(ArrayList<String> genNames)
  {
    this.genNames = genNames;
  }
  public ArrayList<String> getColNames()
  {
    return colNames;
  }
  public void setColNames(ArrayList<String> colNames)
  {
    this.colNames = colNames;
  }
  public ArrayList<ArrayList<Integer>> getDimGenColumns()
  {
    return dimGenColumns;
  }
  public void setDimGenColumns(ArrayList<ArrayList<Integer>> dimGenColumns)
  {
    this.dimGenColumns = dimGenColumns;
  }
  public int[] getAttribute()
  {
    return attribute;
  }
  public void setAttribute(int[] attribute)
  {
    this.attribute = attribute;
  }
  public String getDimJoin()
  {
    return dimJoin;
  }
  public void setDimJoin(String dimJoin)
  {
    this.dimJoin = dimJoin;
  }
  public String getDimName()
  {
    return dimName;
  }
  public void setDimName(String dimName)
  {
    this.dimName = dimName;
  }
  public int getFKColumnNumber()
  {
    return FKColumnNumber;
  }
  public void setFKColumnNumber(int fKColumnNumber)
  {
    FKColumnNumber = fKColumnNumber;
  }
  /**
   * There is no matching setter, so this stays null on an instance built with the no-argument
   * constructor.
   */
  public ArrayList<String> getAttNames()
  {
    return attNames;
  }
  /**
   * Leaves every reference field null and both int fields 0. Calling generateAutoCubeDim on such
   * an instance passes those nulls and zeros through.
   */
  public DimCompactDesignation()
  {
    
  }
  /**
   * Header text and parent column id are read straight from the dimension's fields, not through
   * getters. Indexing [0] throws if the foreign-key array is null or empty.
   */
  public DimCompactDesignation(AutoCubeDim autoCubeDim)
  {
    this.query = autoCubeDim.getQuery();
    this.essbaseConnection =autoCubeDim.getEssbaseConnection();
    this.genNames = autoCubeDim.getGenNames();
    this.colNames = autoCubeDim.getColNames();
    this.setHeaderText(autoCubeDim.headerText);
    this.dimGenColumns = autoCubeDim.getDimGenColumns();
    this.attribute = autoCubeDim.getAttribute();
    this.dimJoin = autoCubeDim.getDimJoin();
    this.dimName = autoCubeDim.getDimName();
    this.FKColumnNumber = autoCubeDim.getFKColumnNumber()[0];
    this.attNames = autoCubeDim.getAttDimensionNames();
    this.columnTypes = autoCubeDim.getColumnTypes();
    this.uniqCount = autoCubeDim.getUniqCount();
    this.parentColumnId = autoCubeDim.parentColumnId;
  }
  
  /**
   * The lists and arrays stored here are assigned to the new dimension without copying. After this
   * call, changes made through either object show up in the other.
   */
  public AutoCubeDim generateAutoCubeDim()
  {
    AutoCubeDim autoCubeDim = new AutoCubeDim();
    autoCubeDim.query = this.query;
    autoCubeDim.essbaseConnection = this.getEssbaseConnection();
    autoCubeDim.genNames = this.getGenNames();
    autoCubeDim.colNames = this.getColNames();
    autoCubeDim.headerText = this.getHeaderText();
    autoCubeDim.dimGenColumns = this.getDimGenColumns();
    autoCubeDim.attribute = this.getAttribute();
    autoCubeDim.dimJoin = this.getDimJoin();
    autoCubeDim.dimName = this.getDimName();
    // This writes into the array that the new AutoCubeDim already holds, so that array must exist
    // and have at least one slot.
    autoCubeDim.FKColumnNumber[0] = this.getFKColumnNumber();
    autoCubeDim.attNames = this.getAttNames();
    autoCubeDim.columnTypes = this.getColumnTypes();
    autoCubeDim.uniqCount = this.getUniqCount();
    autoCubeDim.parentColumnId = this.getParentColumnId();
    return autoCubeDim;
  }
  
  public ColumnType[] getColumnTypes()
  {
    return columnTypes;
  }
  public void setColumnTypes(ColumnType[] columnTypes)
  {
    this.columnTypes = columnTypes;
  }
  public int[] getUniqCount()
  {
    return uniqCount;
  }
  public void setUniqCount(int[] uniqCount)
  {
    this.uniqCount = uniqCount;
  }
  public ArrayList<String> getHeaderText()
  {
    return headerText;
  }
  public void setHeaderText(ArrayList<String> headerText)
  {
    this.headerText = headerText;
  }

}
