/*
 * Holds profiling counters and timings as public fields with no methods, so callers read and
 * update them directly.
 */
package oracle.schema.analysis.util;

public class Profiling
{

      /**
       * The Long fields are immutable boxed values that start at 0, so each update replaces the
       * reference. The long fields start at 0 by default.
       */
      public Long totalBestCandidateForPKInTable = new Long(0);
      public Long queryBestCandidateForPKInTable = new Long(0);

      public Long totalCheckFKColumnWithBloomFilter = new Long(0);
      public Long queryCheckFKColumnWithBloomFilter = new Long(0);

      public Long totalLoadPKColumnToBloomFilter = new Long(0);
      public Long queryLoadPKColumnToBloomFilter = new Long(0);
      public Long totalJdbcReader = new Long(0);

      public Long queryJdbcReader = new Long(0);

      public long timeForDimAnalysis;

      public long timeForFactAnalysis;

      public long timeLastDisplay;

      public long timeToFillDimTableConstrains;

      public long timeToFindPotentialPKInAllTables;

      public long timeToCheckPotentialFKInBloom;

      public long timeToLoadPotentialPKToBloom;

}
