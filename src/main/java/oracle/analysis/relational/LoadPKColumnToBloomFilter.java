/*
 * A worker thread that loads primary-key column values into a shared Bloom filter. Each worker
 * takes one pooled connection and repeatedly counts down the shared pkIndex to claim a pk slot.
 * For each slot it builds a select-distinct query on that column, checks the names with
 * TableColumnSanitizer, streams the values in batches into the filter at the slot's position, and
 * counts the column as loaded. It stops when the counter goes below zero or a name check fails,
 * then returns the connection and adds its timers to the shared totals.
 */
package oracle.analysis.relational;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Semaphore;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.BloomFilter;
import oracle.schema.analysis.util.Pair;
import oracle.schema.analysis.util.SQLOperations;
import oracle.schema.analysis.util.TableColumnSanitizer;

public class LoadPKColumnToBloomFilter extends Thread{
    BloomFilter bf;
    int bit;
    /**
     * Number of distinct values read for the current column; it is reset for each slot and written
     * to the log.
     */
    int count;
    SchemaBrowseData data;
    
    private static int buffSize = 8192;
    private static final Semaphore okToexecute = new Semaphore(SchemaBrowseData.BloomLoadPKThreadPoolSize);

    /**
     * Batch buffer reused across columns; entries past the current fill index are leftovers from
     * earlier batches and are never passed to the filter.
     */
    String arr[] = new String[buffSize];
    
    private static final String querySelectD = "select distinct(";
    private String queryDFrom = ") from ";
    private String queryDateDFrom;
    private StringBuilder queryColumn = new StringBuilder(querySelectD);
    private int queryColumnBaseLength = 0;
    
    /**
     * Both timers subtract System.nanoTime() when a span starts and add it when the span ends, so
     * they accumulate elapsed nanoseconds over all columns.
     */
    long executeQueryExecutionTime = 0;
    long totalExecutionTime = 0;

    /**
     * 
     * @param bf
     */
    public LoadPKColumnToBloomFilter(SchemaBrowseData data, BloomFilter bf) {
        this.bf = bf;
        this.data = data;

        queryColumn.ensureCapacity(1024);
        
        // Marks the end of the fixed "select distinct(" prefix; each column truncates queryColumn
        // back to this length before appending its own text.
        queryColumnBaseLength = queryColumn.length(); 
        
        // Adds a second closing parenthesis for the TO_CHAR wrapper. Date columns give select
        // distinct(TO_CHAR(column)) from schema.table, and other columns give select
        // distinct(column) from schema.table, with names as returned by addDoubleQuoteForOracle.
        queryDateDFrom = ")" + queryDFrom;
    }

    @Override
    public void run()
    {
        Pair<Connection, Statement> p = data.getExclusiveRollingConnection();
        
        Statement stmt = p.getValue();

        int bit = 0;
        StringBuilder msg = new StringBuilder("Loaded ");
        int start = msg.length();
        int numOfQueries = 0;
        
        // Slots are handed out from the top index down, and the loop ends once the counter goes
        // negative.
        while((bit = data.pkIndex.decrementAndGet()) >= 0) {
                    totalExecutionTime -= System.nanoTime();

                    int index = 0;
                    count = 0;

                    boolean isDateType = data.isColumnTypeDate(data.pk[bit].PKColumnName, data.pk[bit].PKTableName);
                    
                    String tableName = data.pk[bit].PKTableName.trim();
                    
                    // Strips one pair of surrounding double quotes, so "Sales" becomes Sales,
                    // before the name goes to addDoubleQuoteForOracle and the sanitizer.
                    if (((tableName != null) && (tableName.length() > 1))
                            && (tableName.startsWith("\"") && tableName.endsWith("\""))) {
                        tableName = tableName.substring(1, tableName.length() -1);
                    }

                    if (queryColumnBaseLength < queryColumn.length()) {
                        queryColumn.delete(queryColumnBaseLength, queryColumn.length());                        
                    }

                    if(isDateType) {
                        queryColumn.append("TO_CHAR(");
                    }
                    
                    queryColumn.append(SQLOperations.addDoubleQuoteForOracle(data.pk[bit].PKColumnName));
                    queryColumn.append((isDateType) ? queryDateDFrom: queryDFrom);
                    queryColumn.append(SQLOperations.addDoubleQuoteForOracle(data.schemaStringName) + ".");
                    queryColumn.append(SQLOperations.addDoubleQuoteForOracle(tableName));
                    
                    executeQueryExecutionTime -= System.nanoTime();
                    AnalysisLogger.logDebug("LoadPKColumnToBloomFilter: "+tableName +"."+data.pk[bit].PKColumnName);

                    /* Sanitize the table/column names to avoid SQL injection, since the query
                     * is built with dynamic SQL.
                     */
                    try {
                        TableColumnSanitizer tableColumnSanitizer = new TableColumnSanitizer(stmt.getConnection());
                        tableColumnSanitizer.verifyColumnName( tableName, data.pk[bit].PKColumnName ); 
                        tableColumnSanitizer.verifySchemaName( data.schemaStringName );
                    } catch( Exception x ) {
                        AnalysisLogger.log("Failed query ("+queryColumn.toString()+") loading PK to bloom filter input sanitization phase:" + x.getMessage());
                        executeQueryExecutionTime += System.nanoTime();
                        totalExecutionTime += System.nanoTime();
                        // break leaves the whole loop, not just this column; this worker claims no
                        // more slots, but other workers still can.
                        break;
                    }
                    
                    try (ResultSet rset = stmt.executeQuery(queryColumn.toString());) {

                        executeQueryExecutionTime += System.nanoTime();
                        numOfQueries++;
                        long st = System.nanoTime();
                        
                        while((rset.next()) ) {
                            String member = rset.getString(1);

                            // Null values are loaded into the filter as empty strings.
                            if ( member == null) {
                                member = "";
                            }
                            
                            arr[index++] = member;

                            // Full buffers are flushed at 8192 values, so 20,000 values give two
                            // full adds and a final add of 3,616.
                            if (index >= arr.length) {
                                bf.add(arr, bit, buffSize);
                                index = 0;
                            }

                            count++;
                        }
    
                        if(index > 0) {
                            bf.add(arr, bit, index);
                        }

                        // Counted only when the query and loading both completed; the failure
                        // paths below skip it.
                        data.columnLoaded.getAndIncrement();
                        
                        // Statistics are shown for every slot index divisible by 16, including
                        // slot 0, which is loaded last.
                        if ((bit%16) == 0) {
                            CubeToDot.displayInfoStatistics(data);
                        }
                        
                        if (SchemaBrowseData.minimizeLogs == false) {
                            if (start < msg.length()) {
                                msg.delete(start, msg.length());
                            }
    
                            msg.append(count).append(" members from Column \"").append(data.pk[bit].PKColumnName) 
                                .append(".").append(data.pk[bit].PKTableName).append("\" to location ").append(bit); 
                            msg.append(" in ").append((System.nanoTime() - st)/1000000).append("ms");
                        
                                                
                            AnalysisLogger.log(msg.toString());
                        }
                    } catch (SQLException e) {
                        AnalysisLogger.log("Failed query ("+queryColumn.toString()+") loading PK to bloom filter: " + e.getMessage() + ", "+ e.getErrorCode()+", "+e.getCause());
                    } catch (Exception e) {
                        AnalysisLogger.log("Failed query ("+queryColumn.toString()+") loading PK to bloom filter: " + e.getMessage());
                    }
                    totalExecutionTime += System.nanoTime();
        }

        // The connection goes back to the pool only after the loop, including after a sanitizer
        // break. The timers are then merged into the shared totals, since workers finish
        // concurrently.
        data.returnExclusiveConnection(p);

        
        synchronized(data.timings.totalLoadPKColumnToBloomFilter) {
            data.timings.totalLoadPKColumnToBloomFilter += totalExecutionTime;
        }
            
        synchronized(data.timings.queryLoadPKColumnToBloomFilter) {
            data.timings.queryLoadPKColumnToBloomFilter += executeQueryExecutionTime;
        }
        AnalysisLogger.log("LoadPKColumnToBloomFilter("+numOfQueries+")-> Total exec: "+(totalExecutionTime / 1000000)+" [ms],"
                                          +"query exec: "+(executeQueryExecutionTime / 1000000)+" [ms]");
    }
}
