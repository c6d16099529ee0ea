/*
 * Narrows the schema's primary-key columns to the dimension keys worth indexing, then fills one
 * shared Bloom filter with each remaining column's distinct values. The fact table's row count is
 * read first because isTableTooLarge needs it. Filtering then compacts data.pk in place and
 * shrinks PKColumnCount, and only after that are the filter and the pkIndex counter sized, so the
 * workers see the reduced list. With a maximum pool size of one the workers run in turn on the
 * calling thread; otherwise they run concurrently and are joined before the filter is returned.
 */
package oracle.analysis.relational;

import java.sql.SQLException;
import java.util.ArrayList;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.BloomFilter;
import oracle.schema.analysis.util.BloomFilter2;

public class LoadAllPKColumnsToBloomFilter 
{
    SchemaBrowseData data;
    
    long factRowCount = -1;
    public LoadAllPKColumnsToBloomFilter(SchemaBrowseData data) {
        this.data = data;
    }

    public BloomFilter loadAllPKColumnsToBloomFilter() throws SQLException
    {
        factRowCount = data.rowCounts.get(data.factTableName.get(0));
        
        filterOutSmallAndEmptyTables();

        ArrayList<LoadPKColumnToBloomFilter >  lPKC2BFList = new ArrayList< LoadPKColumnToBloomFilter > ();
        
        BloomFilter2 filter = new BloomFilter2(data.PKColumnCount, data.maxDimsRowCount);
        
        data.pkIndex.set(data.PKColumnCount);
        
        for(int i=0; i < SchemaBrowseData.BloomLoadPKThreadPoolSize; i++) {
            LoadPKColumnToBloomFilter lPKC2BF = new LoadPKColumnToBloomFilter(data, filter);
            
            // With a maximum pool size of one, the first worker's run drains every slot, and the
            // later workers find the counter already below zero.
            if (SchemaBrowseData.MaxThreadPoolSize == 1) {

                lPKC2BF.run();
            } else {
                lPKC2BF.start();
                lPKC2BFList.add(lPKC2BF);
            }
        }

        if (SchemaBrowseData.MaxThreadPoolSize > 1) {

            for(LoadPKColumnToBloomFilter lPKC2BF : lPKC2BFList) {
                try {
                    // An interrupted join is only logged, so the filter can be returned while that
                    // worker is still loading.
                    lPKC2BF.join();
                } catch (InterruptedException e) {
                    AnalysisLogger.logError(e.getMessage());
                }
            }
        }
            
        return filter;
    }
    
    private void filterOutSmallAndEmptyTables() {
        data.minimalCd = -1;
        
        for(String tableName:data.skipNames) {
            long cd = data.getMinimalNonZeroCD(tableName);
            
            // The first value is taken as it is; later ones replace it only if they are positive
            // and smaller. With no skipNames, minimalCd stays -1, so even empty tables pass the
            // row-count test below.
            if (( data.minimalCd == -1) || ((data.minimalCd > cd) && ( cd > 0) )) {
                data.minimalCd = cd; 
            }
        } 
        
        if ( ((data.PKColumnCount * data.maxDimsRowCount) > (long) Integer.MAX_VALUE) && (data.minimalCd <= 1) ) {
            data.minimalCd = 2;
        }
        
        if ( data.analyzeSnowFlake == true ) {
            data.minimalCd = 2;
            
        }
        
        int shrinkStep = 0;
        
        for(int rId=0; rId < data.PKColumnCount; rId++) {
            String tableName = data.pk[rId].PKTableName;
            String columnName = data.pk[rId].PKColumnName;
            
            int pKId = data.findpKId(tableName, columnName);
            
            if ((tableName != null) && (!tableName.isEmpty()) && (data.rowCounts.get(tableName) != null)
            && (data.rowCounts.get(tableName) >= data.minimalCd)                   
            && (!isTableTooLarge(tableName)) 
            && (!data.excludedDimTableList.contains(tableName)) 
            && (pKId == rId)
            && ((tableName.toLowerCase().contains("fact") == false) && (tableName.toLowerCase().endsWith("_f") == false)) // assumption no fact tables.
            ) {
                // Kept entries slide down and keep their order. With five columns where 1 and 3
                // are rejected, entry 2 moves to 1 and entry 4 moves to 2; slots 3 and 4 are then
                // cleared and the count becomes 3.
                data.pk[rId-shrinkStep] = data.pk[rId];
            } else {
                shrinkStep++;
            }
        }
        
        for(int rId=(data.PKColumnCount - shrinkStep); rId < data.PKColumnCount; rId++) {
            data.pk[rId] = null;
        }
        
        data.PKColumnCount = data.PKColumnCount - shrinkStep;
    }
    
    private boolean isTableTooLarge(String table) {
        long rowCount = 0;
        
        if ((data.rowCounts != null) && (data.rowCounts.containsKey(table))) {
            rowCount = data.rowCounts.get(table);
        }
        
        // Both limits must be set and exceeded. With dimAlwaysAllowedRows 1000, ratio 2 and 10,000
        // fact rows, a 25,000-row table is too large but a 15,000-row table is not. A table
        // missing from rowCounts counts as 0 rows.
        return ( ( data.dimAlwaysAllowedRows > 0 ) &&
                 (rowCount > data.dimAlwaysAllowedRows) &&
                 ((data.getFactDimRatio() > 0) && (rowCount > (data.getFactDimRatio() * factRowCount) ) ) );
    }
 }
