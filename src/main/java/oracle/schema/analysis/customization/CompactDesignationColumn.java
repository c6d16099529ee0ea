/*
 * Holds the serializable description of one column from an input file: its header text, the object
 * it maps to, the object it is denormalized from, and its type, plus optional formula, dimension
 * alias, solve order and external dimension name. Constructors chain from the four-field form
 * upward, and each one assigns through the setters. toString prints the four core fields every
 * time and adds each optional field only when it holds a value.
 */
package oracle.schema.analysis.customization;

import java.io.Serializable;

public class CompactDesignationColumn implements Serializable
{
	/**
	 * Java serialization checks this value when it reads stored objects, so changing it makes
	 * instances serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

  /** This is the column header name in the file. */
  private String originalHeaderName;

  private String objectName;

  /** For denormalized columns, this is from where the column comes from. */
  private String referenceObjectName;

  private String objectType;

  private String formula;
  private String dimensionAlias;
  /**
   * -1 marks the solve order as unset; toString leaves it out in that case, and only the five- and
   * eight-argument constructors or the setter change it.
   */
  private int solveOrder = -1;
  /**
   * Stays null unless the setter is called or the eight-argument constructor receives a non-empty
   * name.
   */
  private String externalDimName;

  public String getExternalDimName()
  {
    return externalDimName;
  }

  public void setExternalDimName(String externalDimName)
  {
    this.externalDimName = externalDimName;
  }

  /**
   * Formula and dimension alias stay null and the solve order stays -1.
   */
  CompactDesignationColumn(String originalHeaderName, String objectName, String referenceObjectName, String objectType)
  {
    setOriginalHeaderName(originalHeaderName);
    setObjectName(objectName);
    setReferenceObjectName(referenceObjectName);
    setObjectType(objectType);
  }
  CompactDesignationColumn()
  {
    // The empty strings are still printed by toString, because the four core fields are always
    // printed.
    this("" , "", "", "");
  }
  CompactDesignationColumn(String originalHeaderName, String objectName, String referenceObjectName, String objectType,
      int solveOrder)
  {
    this(originalHeaderName, objectName, referenceObjectName, objectType);
    setSolveOrder(solveOrder);
  }
  /**
   * The external dimension name is skipped when it is null or empty, so passing "" leaves
   * getExternalDimName() returning null rather than "".
   */
  public CompactDesignationColumn(String originalHeaderName, String objectName, String referenceObjectName, 
      String objectType, int solveOrder, String formula, String dimensionAlias, String externalDimName)
  {
    this(originalHeaderName, objectName, referenceObjectName, objectType, solveOrder);
    this.setDimensionAlias(dimensionAlias);
    this.setFormula(formula);
    if (externalDimName != null && !externalDimName.isEmpty())
    {
      this.setExternalDimName(externalDimName);
    }
  }
  public String getOriginalHeaderName()
  {
    return originalHeaderName;
  }

  public void setOriginalHeaderName(String originalHeaderName)
  {
    this.originalHeaderName = originalHeaderName;
  }

  public String getObjectName()
  {
    return objectName;
  }

  public void setObjectName(String objectName)
  {
    this.objectName = objectName;
  }

  public String getReferenceObjectName()
  {
    return referenceObjectName;
  }

  public void setReferenceObjectName(String referenceObjectName)
  {
    this.referenceObjectName = referenceObjectName;
  }

  public String getObjectType()
  {
    return objectType;
  }

  public void setObjectType(String objectType)
  {
    this.objectType = objectType;
  }

  public int getSolveOrder()
  {
    return solveOrder;
  }

  public void setSolveOrder(int solveOrder)
  {
    this.solveOrder = solveOrder;
  }

  public String getFormula()
  {
    return formula;
  }

  public void setFormula(String formula)
  {
    this.formula = formula;
  }

  public String getDimensionAlias()
  {
    return dimensionAlias;
  }

  public void setDimensionAlias(String dimensionAlias)
  {
    this.dimensionAlias = dimensionAlias;
  }

  @Override
  public String toString()
  {
    // The optional fields print only when they hold a value. For example, formula "A+B" with solve
    // order -1 adds a formula line but no solveOrder line. A null core field prints as "null".
    String result = " {";
    result += "\n  originalHeaderName=" + this.originalHeaderName;
    result += "\n  objectName=" + this.objectName;
    result += "\n  referenceObjectName=" + this.referenceObjectName;
    result += "\n  objectType=" + this.objectType;
    if (this.formula != null && !this.formula.isEmpty())
      result += "\n  formula=" + this.formula;
    if (this.dimensionAlias != null && !this.dimensionAlias.isEmpty())
      result += "\n  dimensionAlias=" + this.dimensionAlias;
    if (this.solveOrder != -1)
      result += "\n  solveOrder=" + this.solveOrder;
    if (this.externalDimName != null && !this.externalDimName.isEmpty())
      result += "\n  externalDimName=" + this.externalDimName;
    result += "\n }";
    return result;
  }
}
