/*
 * Records which keys have been seen for up to 64 separate columns at once, in one shared array of
 * 64-bit words. A long, int or String key is hashed to a single word index, and column n owns bit
 * n-1 of every word. add sets that bit, or counts a collision for the column when the bit is
 * already set; the mightContain and matchMember variants read the same word back. The calculate
 * methods scan the whole array for per-column fill counts, the share of non-empty words and how
 * often one column's bit appears alongside another's. Keys of all three types share the same
 * words.
 */
package oracle.schema.analysis.util;

import oracle.schema.analysis.log.AnalysisLogger;

/* 
  Create a bloom filter that provide add and query for long, int and string keys 
 */
public class FastBloomFilter
{

  /**
   * About 50 million words (roughly 400 MB) are allocated for every instance, whatever the column
   * count; word i holds one presence bit per column.
   */
  private long[]    bloom = new long[49979687];
  /**
   * Indexed by the 1-based column number, so slot 0 is only reached by bit 0; each entry counts
   * adds that found their bit already set, whether from a repeated key or from another key hashing
   * to the same word.
   */
  private int[] collisions = new int[65];
  /**
   * Column limit used by calculateCounts and the all-pairs correlation, capped at 64 in the
   * constructor; the single-column methods do not check against it.
   */
  private int maxBits;
  /**
   * Fraction of words holding column from+1 that also hold column to+1, filled by
   * calculateCorrelations(); index 0 is column 1.
   */
  private double[][] correlation; 
  
  /* pre-computed prime values */
  static final int[] prime =
  { 5, 11, 23, 47, 97, 199, 409, 823, 1741, 3469, 6949, 14033, 28411,
    57557, 116731, 236897, 480881, 976369, 1982627, 4026031, 8175383,
    16601593, 33712729, 68460391, 139022417, 282312799, 573292817,
    1164186217 };

  /**
   * Returns the 1-based position of the lowest set bit, e.g. 0b1000 gives 4; only positions 1 to
   * 63 are tested, so 0, or a mask whose only set bit is the top one, gives -1.
   */
  public static int firstBitLocation(long mask) {
    int bit = 1;
    long t = 1;
    for (bit =1;bit<64;bit++) {
      if ((mask & t) != 0) return bit;
      t <<= 1;
    }
    return -1;
  }
  
  public int bloomLength() {
    return bloom.length;
  }
  
  public FastBloomFilter(int bits) {
    maxBits = bits;
    // A larger request is logged and cut to 64 because a word has only 64 bits to give the
    // columns.
    if (maxBits > 64) {
      AnalysisLogger.log("does not support more than 64 columns");
      maxBits=64;
    }
    correlation = new double[maxBits][maxBits];
  }
  
  /**
   * Share of words with any column bit set, e.g. 12 non-empty words out of 48 gives 0.25; a higher
   * value means more unrelated keys share words and mightContain answers true more often.
   */
  public double calculateDensity() {
    int cnt =0;
    for(int loc=0;loc< bloom.length;loc++) {
      if (bloom[loc] == 0) {
        // skip
      }
      else {
        cnt++;
      }
    }
    return cnt*1.0/bloom.length;
  }
  
  /**
   * Words holding the column's bit plus its collision count; together these equal the number of
   * add calls made for that column, since each add either sets an unset bit or bumps the counter.
   */
  public long calculateCount(int bit) {
    int cnt =0;
    long mask = 1L<<(bit-1);
    for(int loc=0;loc< bloom.length;loc++) {
      if ((bloom[loc] & mask) == 0) {
        // skip
      }
      else {
        cnt++;
      }
    }
    return cnt+getCollisions(bit);
  }
  
  /**
   * Per-column counts of words with the bit set, indexed 1..maxBits with slot 0 unused; unlike
   * calculateCount it leaves out collisions and ignores bits above maxBits.
   */
  public long[] calculateCounts() {
    long[] cnt = new long[maxBits+1];
    for(int loc=0;loc< bloom.length;loc++) {
      if (bloom[loc] == 0) {
        // skip
      }
      else {
        long mask=1;
        for ( int bit=1;bit <=maxBits;bit++)
        {
          if ((bloom[loc] & mask) != 0) 
            cnt[bit]++;
          mask<<=1;
        }
      }
    }
    return cnt;
  }
  
  public  long getCollisions(int bit) {
    return collisions[bit];
  }
  
  /**
   * Fraction of the words holding column from that also hold column to, e.g. 10 words with from
   * and 4 of them also with to gives 0.4; 0.0 when from never appears. Nothing is stored.
   */
  public double calculateCorrelations(int from, int to) {
    long maskFrom = 1L<<(from-1);
    long maskTo = 1L<<(to-1);
    int cntFrom =0;
    int cntFromTo =0;
    for(int loc=0;loc< bloom.length;loc++) {
      if ((bloom[loc] & maskFrom) != 0) {
        cntFrom++;
        if ((bloom[loc] & maskTo) != 0)
          cntFromTo++;
      }
    }
    if (cntFrom > 0 )
      return cntFromTo*1.0/cntFrom;
    else return 0.0;
  }
  
  /**
   * Fills correlation for every column pair in one pass over the array, at up to maxBits squared
   * bit tests per word. The loops use 0-based indices, so from=0 is column 1; pairs whose first
   * column never appears keep their earlier value.
   */
  public void calculateCorrelations() {
    int[]cntFrom = new int[maxBits+1];
    int[][]cntFromTo = new int[maxBits+1][maxBits+1];
    for(int loc=0;loc< bloom.length;loc++) {
      for (int from=0;from < maxBits; from++)
      {
        long maskFrom = 1L<<from;
        if ((bloom[loc] & maskFrom) != 0) {
          cntFrom[from]++;
          for ( int to=0;to <maxBits;to++) {
            long maskTo = 1L<<to;
            if ((bloom[loc] & maskTo) != 0) {
              cntFromTo[from][to]++;
            }
          }
        }
      }
    }
    // calculate the correlation
    for (int from=0;from < maxBits; from++)
      for ( int to=0;to <maxBits;to++) {
        if (cntFrom[from] > 0) {
          correlation[from][to] = (cntFromTo[from][to]*1.0)/ cntFrom[from];
        }
      }
  }
  
  /* long data type */
  private int hashFunction(long num)
  {
    // Folds the high and low halves together so both affect the index, e.g. 2^32+5 gives 1^5 = 4;
    // a non-negative long that fits in an int hashes to itself, so it lands in the same word as
    // the int overload.
    int hash = (int)(num >> 32) ^ (int)num;
    // Integer.hashCode returns the value unchanged and % keeps the sign, giving a value in
    // (-length, length); negating below moves it into [0, length), and no remainder can be
    // Integer.MIN_VALUE, so the negation cannot overflow.
    hash = Integer.hashCode(hash) % bloom.length;
    if ( hash < 0 )
      return -hash;
    return hash;
  }

  /*
   * Add a long key at a position in the mask (starts at 1)
   */
  public void add(long num, int bit)
  {
    int loc = hashFunction(num);
    // Column bit is 1-based and bit 64 gives the sign bit. A bit of 0 shifts by -1, which Java
    // reads as 63, so it selects the same mask as bit 64.
    long mask = 1L << (bit-1);
    // if bit is already set, that means the column is not unique
    if ((bloom[loc] & mask) != 0) {
      collisions[bit]++;
    }
    else
      bloom[loc] |= mask;
  }

  /* Does this key possibly in the Bloom filter */
  public boolean mightContain(long num, int bit)
  {
    int loc = hashFunction(num);
    long mask = 1L << (bit-1);
    // True does not prove the key was added, since any key hashing to the same word sets the bit;
    // false means no key with this hash was added for the column.
    if ((bloom[loc] & mask) != 0 )
      return true;
    return false;
  }

  /*
   * use the mask to check the identity of the value return zero if not found
   */
  public long matchMember(long num, long mask) {
    // Nonzero when any column in mask has its bit set in the key's word; the set bits of the
    // result tell which of those columns.
    int loc = hashFunction(num);
    return (bloom[loc] & mask);
  }

  /**
   * Returns the key's whole word, one bit per column, so a caller can test all columns with a
   * single hash.
   */
  public long mightContain(long num) {
    int loc = hashFunction(num);
    return bloom[loc];
  }
  
  /* int data type */
  private int hashFunction(int num)
  {
    // Same as the long version without the folding step: 2000 lands in word 2000.
    int hash = Integer.hashCode(num) % bloom.length;
    if ( hash < 0 )
      return -hash;
    return hash;
  }

  /**
   * Same set-or-count rule as add(long, int), on the int hash.
   */
  public void add(int num, int bit)
  {
    int loc = hashFunction(num);
    long mask = 1L << (bit-1);
    if ((bloom[loc] & mask) != 0) {
      collisions[bit]++;
    }
    else
      bloom[loc] |= mask;
  }

  /* Does this key possibly in the Bloom filter */
  public boolean mightContain(int num, int bit)
  {
    int loc = hashFunction(num);
    long mask = 1L<<(bit-1);
    if ((bloom[loc] & mask) !=0)
      return true;
    return false;
  }

  /*
   * use the mask to check the identity of the value return zero if not found
   */
  public long matchMember(int num, long mask) {
    int loc = hashFunction(num);
    return (bloom[loc] & mask);
  }

  public long mightContain(int num) {
    int loc = hashFunction(num);
    return bloom[loc];
  }
  
  /* String data type */
  private int hashFunction(String str)
  {
    // The int remainder of String.hashCode is widened to long only after the %, so the result
    // again lies in (-length, length) before the sign is dropped.
    long hash = str.hashCode() % bloom.length;
    if ( hash < 0 )
      hash =  -hash;
    return (int)hash;
  }

  public void add(String str, int bit)
  {
    int loc = hashFunction(str);
    long mask = 1L << (bit-1);
    if ((bloom[loc] & mask) != 0) {
      collisions[bit]++;
    }
    else
      bloom[loc] |= mask;
  }

  /* Does this key possibly in the Bloom filter */
  public boolean mightContain(String str, int bit)
  {
    int loc = hashFunction(str);
    long mask = 1L<<(bit-1);
    if ((bloom[loc] & mask) !=0)
      return true;
    return false;
  }

  /*
   * use the mask to check the identity of the value return zero if not found
   */
  public long matchMember(String str, long mask) {
    int loc = hashFunction(str);
    return (bloom[loc] & mask);
  }

  public long mightContain(String str) {
    int loc = hashFunction(str);
    return bloom[loc];
  }

  /**
   * Runs a small functional check and timing loops on a 64-column filter, printing through
   * AnalysisLogger.
   */
  public static void main(String args[])
  {
    FastBloomFilter bf = new FastBloomFilter(64);
    int bloomLength =  bf.bloomLength();
    AnalysisLogger.log("\nFunctional tests:");
    // The filter is still empty, so all four queries print false.
    AnalysisLogger.log("Query for \"2000\":"+1+" " + bf.mightContain("2000999", 1));
    AnalysisLogger.log("Query for \"2000\":"+2+" " + bf.mightContain("2000999", 2));
    AnalysisLogger.log("Query for \"2000\":"+3+" " + bf.mightContain("2000999", 3));
    AnalysisLogger.log("Query for \"2000\":"+4+" " + bf.mightContain("2000999", 4));

    AnalysisLogger.log("Query for "+2000+":"+1+" " + bf.mightContain(2000, 1));
    AnalysisLogger.log("Query for "+2000+":"+2+" " + bf.mightContain(2000, 2));
    AnalysisLogger.log("Query for "+2000+":"+3+" " + bf.mightContain(2000, 3));
    AnalysisLogger.log("Query for "+2000+":"+4+" " + bf.mightContain(2000, 4));
    AnalysisLogger.log("Adding \"2000\" and 2000 for 1,3,4");
    bf.add("2000999", 1);
    bf.add("2000999", 3);
    bf.add("2000999", 4);
    bf.add(2000, 1);
    bf.add(2000, 3);
    bf.add(2000, 4);
    // Bits 1, 3 and 4 now read true; bit 2 stays false since no add used it.
    AnalysisLogger.log("Query for \"2000\":"+1+" " + bf.mightContain("2000999", 1));
    AnalysisLogger.log("Query for \"2000\":"+2+" " + bf.mightContain("2000999", 2));
    AnalysisLogger.log("Query for \"2000\":"+3+" " + bf.mightContain("2000999", 3));
    AnalysisLogger.log("Query for \"2000\":"+4+" " + bf.mightContain("2000999", 4));

    AnalysisLogger.log("Query for "+2000+":"+1+" " + bf.mightContain(2000, 1));
    AnalysisLogger.log("Query for "+2000+":"+2+" " + bf.mightContain(2000, 2));
    AnalysisLogger.log("Query for "+2000+":"+3+" " + bf.mightContain(2000, 3));
    AnalysisLogger.log("Query for "+2000+":"+4+" " + bf.mightContain(2000, 4));
    
    AnalysisLogger.log("\nPerformance tests:");
    int loops = 10000000;
    long start = System.currentTimeMillis();
    for (int i=0;i<loops;i++) {
      // Adds 10 million consecutive ints to column 1; they fill consecutive words, so apart from
      // 2000, added above, none collide.
      bf.add(2000+i,1);
    }
    AnalysisLogger.log("Total int add "+ (System.currentTimeMillis() - start)+"[ms]");
    // Milliseconds divided by loops*1e-6 gives nanoseconds per call, e.g. 500 ms over 10 million
    // loops is 500/10 = 50 ns.
    AnalysisLogger.log("Average int add "+ ((System.currentTimeMillis() - start)/(loops*.000001))+"[ns]");
    
    // time spent only building the keys, subtracted below
    start = System.currentTimeMillis();
    for (int i=0;i<loops;i++) {
      String str = "2001999"+i;
    }
    long totalPrep = System.currentTimeMillis() - start;
    
    start = System.currentTimeMillis();
    for (int i=0;i<loops;i++) {
      String str = "2000999"+i;
      // i % 32 gives bit 0 for every 32nd key, which selects the same mask as bit 64.
      bf.mightContain(str,i % 32);
    }
    AnalysisLogger.log("Average String mightContain "+ (((System.currentTimeMillis() - start-totalPrep)/(loops*.000001)))+"[ns]");
    
    start = System.currentTimeMillis();
    for (int i=0;i<loops;i++) {
      bf.mightContain(2000+i,i % 32);
    }
    AnalysisLogger.log("Average int mightContain "+ (((System.currentTimeMillis() - start)/(loops*.000001)))+"[ns]");
   
    start = System.currentTimeMillis();
    for (int i=0;i<loops;i++) {
      // Keys start at the array length, so each long key bloomLength+i wraps to word i.
      bf.mightContain(bloomLength+(long)i,i % 32);
    }
    AnalysisLogger.log("Average long mightContain "+ (((System.currentTimeMillis() - start)/(loops*.000001)))+"[ns]");
    
    AnalysisLogger.log("density = "+bf.calculateDensity()*100+"%");

    start = System.currentTimeMillis();
    bf.calculateCorrelations(1,2);
    AnalysisLogger.log("one pair correlations " +(System.currentTimeMillis()-start)+"[ms]");
    
    start = System.currentTimeMillis();
    // Tests up to 64x64 pairs per word, so it is timed apart from the single pair above.
    bf.calculateCorrelations();
    AnalysisLogger.log("all pair correlations " +(System.currentTimeMillis()-start)+"[ms]");
  }
}
