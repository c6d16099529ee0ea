package oracle.schema.analysis.customization;

import java.io.Serializable;
import java.util.ArrayList;

import oracle.schema.analysis.core.AutoCubeData;
import oracle.schema.analysis.core.TableFormatScanner;

/**
 * Serializable snapshot of the counts in AutoCubeData together with its compact designation. The
 * version, columnOffset and badRowListString are not set by the constructor and stay null or 0
 * until their setters run.
 */
public class Designation implements Serializable
{
	private static final long serialVersionUID = 1L;
  private String version;
  private int nf;
  private long nr;
  private long nrh;
  private CompactDesignation compactDesignation;
  private int columnOffset;
  private String badRowListString;

  /**
   * @return the nf
   */
  public int getNf()
  {
    return nf;
  }

  /**
   * @param nf
   *          the nf to set
   */
  public void setNf(int nf)
  {
    this.nf = nf;
  }

  /**
   * @return the nr
   */
  public long getNr()
  {
    return nr;
  }

  /**
   * @param nr
   *          the nr to set
   */
  public void setNr(int nr)
  {
    this.nr = nr;
  }

  /**
   * @return the nrh
   */
  public long getNrh()
  {
    return nrh;
  }

  /**
   * @param nrh
   *          the nrh to set
   */
  public void setNrh(int nrh)
  {
    this.nrh = nrh;
  }

  /**
   * @return the compactDesignation
   */
  public CompactDesignation getCompactDesignation()
  {
    return compactDesignation;
  }

  /**
   * @param compactDesignation
   *          the compactDesignation to set
   */
  public void setCompactDesignation(CompactDesignation compactDesignation)
  {
    this.compactDesignation = compactDesignation;
  }

  /**
   * @return the columnOffset
   */
  public int getColumnOffset()
  {
    return columnOffset;
  }

  /**
   * @param columnOffset
   *          the columnOffset to set
   */
  public void setColumnOffset(int columnOffset)
  {
    this.columnOffset = columnOffset;
  }

  /**
   * @return the badRowListString
   */
  public String getBadRowListString()
  {
    return badRowListString;
  }

  /**
   * @param badRowListString
   *          the badRowListString to set
   */
  public void setBadRowListString(String badRowListString)
  {
    this.badRowListString = badRowListString;
  }

  public Designation(AutoCubeData autoCubeData)
  {
    this.nf = autoCubeData.nf;
    this.nr = autoCubeData.nr;
    this.nrh = autoCubeData.nrh;
    this.compactDesignation = new CompactDesignation(autoCubeData);

  }

  /**
   * Rebuilds an AutoCubeData from this snapshot. The header text is taken from the compact
   * designation, not from a stored header.
   */
  public AutoCubeData autoCubeData()
  {
    ArrayList<String> headerText = new ArrayList<String>(); 
    TableFormatScanner tableFormatScanner = new TableFormatScanner(null);
    tableFormatScanner.nf = this.nf;
    // The scanner gets one row more than the stored nr. For example, nr 10 becomes 11.
    tableFormatScanner.nr = this.nr + 1;
    tableFormatScanner.nrh = this.nrh;
    // Column ids run from 1 through nf, and the header text keeps that order. The compact
    // designation needs a column for every id, and nf 0 gives an empty header.
    for (int cId = 1; cId <= this.nf; cId++)
    {
      headerText.add(this.compactDesignation.getCompactDesignationColumn(cId).getOriginalHeaderName());
    }
    tableFormatScanner.setHeaderText(headerText);
    AutoCubeData autoCubeData = new AutoCubeData(tableFormatScanner, null, this.compactDesignation.getFile(), this.compactDesignation.getExcelSheetName());
    return autoCubeData;
  }
  
  public ArrayList<String> generateHeader()
  {
    return this.compactDesignation.generateHeader(true);
  }
/**
 * @return the version
 */
public String getVersion()
{
  return version;
}
/**
 * @param version the version to set
 */
public void setVersion(String version)
{
  this.version = version;
}
  
}
