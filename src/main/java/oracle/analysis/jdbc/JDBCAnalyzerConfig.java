/*
 * Holds mutable tuning settings for schema analysis behind getter/setter pairs; only accuracy
 * starts from outside configuration, and the rest start from fixed defaults.
 */
package oracle.analysis.jdbc;

import oracle.schema.analysis.util.GlobalEnv;

public class JDBCAnalyzerConfig {
  
  /**
   * Read as a double from the global setting SchemaBrowseAccuracy and narrowed to float each time
   * an instance is created.
   */
  private float accuracy = (float)GlobalEnv.getDouble("SchemaBrowseAccuracy");
  /**
   * Zero or false defaults hold until a setter changes them.
   */
  private float factDimRatio = 0;
  private int   dimAlwaysAllowedRows = 0;
  private boolean duplicateDimensions = false;
  private int sampleSize;
  boolean expandTimeDimensions;
  
  public JDBCAnalyzerConfig() {
    // The default scans 100000 rows per table, and time dimensions start unexpanded.
    setSampleSize(100000); //100K table scan
    this.expandTimeDimensions = false;
  }
  
  public float getAccuracy() {
    return accuracy;
  }
  public void setAccuracy(float accuracy) {
    this.accuracy = accuracy;
  }
  public float getFactDimRatio() {
    return factDimRatio;
  }
  public void setFactDimRatio(float factDimRatio) {
    this.factDimRatio = factDimRatio;
  }
  public int getDimAlwaysAllowedRows() {
    return dimAlwaysAllowedRows;
  }
  public void setDimAlwaysAllowedRows(int dimAlwaysAllowedRows) {
    this.dimAlwaysAllowedRows = dimAlwaysAllowedRows;
  }
  public boolean isDuplicateDimensions() {
    return duplicateDimensions;
  }
  public void setDuplicateDimensions(boolean duplicateDimensions) {
    this.duplicateDimensions = duplicateDimensions;
  }
  
  @Override
  public String toString()
  {
    // Gives one name=value line for each of the four analysis thresholds and flags; sampleSize and
    // expandTimeDimensions are left out.
    String str = "";
    
    str += "accuracy=            " + this.accuracy + "\n";
    str += "factDimRatio=        " + this.factDimRatio + "\n";
    str += "dimAlwaysAllowedRows=" + this.dimAlwaysAllowedRows + "\n";
    str += "duplicateDimensions= " + this.duplicateDimensions + "\n";
    
    return str;
  }
  public int getSampleSize() {
    return sampleSize;
  }
  public void setSampleSize(int sampleSize) {
    this.sampleSize = sampleSize;
  }
  public boolean isExpandTimeDimensions() {
    return expandTimeDimensions;
  }
  public void setExpandTimeDimensions(boolean expandTimeDimensions) {
    this.expandTimeDimensions = expandTimeDimensions;
  }
  
}
