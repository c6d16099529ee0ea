/*
 * Kinds of source a reader handles, as returned by ReaderInterface.getReaderType.
 */
package oracle.schema.analysis.readers;

public enum ReaderType {
	READER_UNKNOWN,
	READER_XLS,
	READER_XLSX,
	READER_SMART_XLSX,
	READER_CSV,
  READER_ESSBASE ,
	READER_JDBC
	
}
