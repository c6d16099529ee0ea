/*
 * Stores, for each hashed key, a sparse row of bit flags indexed by a small integer value, so
 * callers can record which values a key was seen with and later test, mask or tally them. Keys of
 * type long, int or String are hashed to a row index. The add methods go through markBit, which
 * allocates or grows the row under a striped lock and counts a collision when the bit is already
 * set. The query methods read the same rows without locking, while the statistics methods (counts,
 * density, correlations, memory) scan every row. The row count and the lock pool are fixed at
 * construction.
 */
package oracle.schema.analysis.util;

import java.util.ArrayList;
import java.util.Arrays;

import oracle.schema.analysis.log.AnalysisLogger;

public class BloomFilter2 implements BloomFilter {

    /**
     * Row table indexed by hashed key; each row is null until its first bit is set and then holds
     * at most words longs, with bit value v in word v / 64 at position v % 64.
     */
    private long[][] bloom;
    /**
     * Per value, how many markBit calls found the bit already set in the target row;
     * calculateCount adds it to the row count.
     */
    private int[] collisions;
    private int maxBits;
    /**
     * Filled by calculateCorrelations(); entry [from][to] is the share of rows holding from that
     * also hold to.
     */
    private double[][] correlation;
    /**
     * Longs needed for maxBits bits, rounded up; e.g. 64 bits give 1 word and 65 give 2.
     */
    private int words;
    /**
     * Shared by all instances and replaced by each constructor; this single zero word is handed
     * out as-is for rows that were never allocated, so a write into it would be seen by every
     * later caller that receives it.
     */
    private static long[] zeroMask;

    /**
     * Lower bound on the length of a newly allocated or grown row, applied in getRowAllocateSize.
     */
    private int minimalRowSize = 1;

    /**
     * Pool of distinct lock objects; row loc is guarded by sync[loc % sync.length], so rows
     * sharing that remainder also share a lock.
     */
    private Boolean[] sync;   

    public static final int wordSizeBits = Long.SIZE;  /* 64 bits */
    
    /**
     * Candidate row counts, roughly doubling; the second constructor takes the first one above the
     * scaled expected capacity.
     */
    private static final int[] prime = {5,11,23,47,97,199,409,823,1741,3469,
        6949,14033,28411,57557,116731,236897,480881,976369,1500007,1982627,3000017,4026031,6000011,8175383,12000017,16601593,24000001,33712729,48000013,68460391,100000007,139022417,220000013,282312799,430000013,573292817,860000023,1164186217};
    
    /* Using maxbits (the number of bits per entry), create a bloomfilter that stores in and out bits 
     * efficiently in a long[] array.
     */
    public BloomFilter2(int messageSizeBits)
    {
        this.setMaxBits(messageSizeBits);
        words = ((getMaxBits() - 1)/ wordSizeBits) + 1;
        collisions = new int[getMaxBits()];
        correlation = new double[getMaxBits()][getMaxBits()];
        
        zeroMask = new long[1];
        
        // This variant always allocates 49979687 empty rows and one lock per row, whatever the
        // expected load.
        bloom = new long[49979687][];
    
        sync = new Boolean[49979687];
        // new Boolean creates a distinct object each time, unlike Boolean.valueOf, which would
        // hand back one shared object and turn every stripe into the same lock.
        for (int i = 0; i< sync.length; i++)
            sync[i] = new Boolean(false);
        
    }    
    /* Using maxbits (the number of bits per entry), create a bloomfilter that stores in and out bits 
     * efficiently in a long[] array, sized according to the expected number of entries.
     */
    public BloomFilter2(int messageSizeBits, long expectedCapacity)
    {
        this.setMaxBits(messageSizeBits);
        words = ((getMaxBits() - 1)/ wordSizeBits) + 1;
        collisions = new int[getMaxBits()];
        correlation = new double[getMaxBits()][getMaxBits()];
        
        zeroMask = new long[1];

        // Denser tables for wider rows: factor 4 by default, 3 once expectedCapacity * words
        // exceeds 2095104, and 2 above 8380416.
        int targetSizeFactor = 4 ;  // determines the array size in respect with number of objects. 
        if (expectedCapacity*words > 2095104) targetSizeFactor = 3;
        if (expectedCapacity*words > 8380416) targetSizeFactor = 2;
        int id;
        // Picks the first prime above expectedCapacity * targetSizeFactor; if none is larger, the
        // loop stops at the last entry. E.g. 1000 entries with 1 word give a target of 4000, so
        // 6949 rows.
        for (id = 0; id< prime.length-1; id++)
            if (prime[id] > expectedCapacity * targetSizeFactor || prime[id] >= Integer.MAX_VALUE-5 ) break;
        
        if (prime[id] >= Integer.MAX_VALUE-5)
        { 
            id --; 
            AnalysisLogger.log("Reached index limits (words="+words+", size="+ expectedCapacity+") - results may be less accurate.");
        }
        minimalRowSize = 1;
        
        bloom = new long[prime[id]][];
    
        // The lock pool is capped at 10000 objects, so large tables share each lock among many
        // rows; the 6949-row example still gets one lock per row.
        int maxSyncObj = Integer.min(prime[id], 10000);

        sync = new Boolean[maxSyncObj];
        for (int i = 0; i< sync.length; i++)
            sync[i] = new Boolean(false);
    }
    
    // returns the 1-based position of the most significant set bit (0 for 0).
    private static int getMSBitLocation (int v)
    {
        // E.g. v = 5: the next power of two is 8, and minus one gives binary 111, whose three set
        // bits equal the position.
        v = smalestLargerPowerOfTwo(v) - 1;// fill all bits below the MSB with ones
        // The next steps are a bit-parallel population count of that mask: sum pairs, then
        // nibbles, then a multiply gathers the byte sums into the top byte.
        v -= (v >> 1) & 0x55555555;                    // reuse input as temporary
        v = (v & 0x33333333) + ((v >> 2) & 0x33333333);     // temp
        int c = (((v + (v >> 4)) & 0xF0F0F0F) * 0x1010101) >> 24; // count
        return c & 0x3F;
    }
    
    /**
     * Passing -1 makes the scan start at bit 0; the result is -1 if no bit is set.
     */
    public static int firstBitLocation(long[] l){
        return  nextBitLocation(l, -1);
    }

    /**
     * Scans bit by bit from startLocation + 1 across all words of l and returns the next set bit
     * index or -1; e.g. for l = {0b1010}, starting at -1 gives 1, then 3, then -1.
     */
    public static int nextBitLocation(long[] l, int startLocation){
        if (l == null) return -1;
        long t = 1;
        startLocation++;
        t = t << (startLocation % wordSizeBits);
        for (int i = startLocation; i < l.length * wordSizeBits; i++)
        {
            if ((l[i / wordSizeBits] & t) != 0)
                return i;
            // Shifting past bit 63 yields 0, which marks the move to the next word and resets the
            // mask to bit 0.
            t = t << 1;
            if (t == 0)
                t = 1;
        }
        return -1;
    }

    @Override
    public int bloomLength(){
        return bloom.length;
    }
  
    @Override
    public int bloomWords(){
        return words;
    }
    
    @Override
    public double calculateDensity(){
        // Fraction of all rows, unused ones included, that hold at least one set bit.
        int cnt = 0;
        for (int loc = 0; loc < bloom.length; loc++)
            for (int i = 0; bloom[loc] != null && i < bloom[loc].length; i++)
                if (bloom[loc][i] != 0)
                {
                    cnt++;
                    break;
                }
        return (double) cnt / bloom.length;
    }  
    
    @Override
    public long calculateCount(int value){
        int cnt = 0;
        long mask = 1L << (value % wordSizeBits);
        int offset = value / wordSizeBits;
        for (int loc = 0; loc < bloom.length; loc++)
                if (bloom[loc] != null && offset < bloom[loc].length && (bloom[loc][offset] & mask) != 0)
                {
                    cnt++;
                }
        // Each markBit call for a bit either sets it in a row or increments its collision count,
        // so rows holding the bit plus collisions equals the number of marks made for that value.
        return cnt + getCollisions(value);
    } 
    
    @Override
    public long[] calculateCounts()
    {
        // One slot per value plus a last slot that stays zero here; unlike calculateCount,
        // collisions are not added.
        long[] cnt = new long [getMaxBits()+1];
        int offset;
        for (int loc = 0; loc < bloom.length; loc++){
            if (bloom[loc] == null) continue;
            // Rows whose words are all zero are skipped before the per-bit walk.
            for (offset = 0; offset < bloom[loc].length; offset++)
                if (bloom[loc][offset] != 0)
                    break;
            if (offset == bloom[loc].length) continue;
            long mask = 1;
            offset=0;
            // mask walks the bits of one word; when it overflows to 0 the walk moves to the next
            // word, and values beyond a short row's length count as unset.
            for (int value = 0; value < getMaxBits(); value++)
            {
                if (offset < bloom[loc].length && (bloom[loc][offset] & mask) != 0)
                    cnt[value]++;
                mask = mask << 1;
                if (mask == 0)
                    { mask = 1; offset++;}
            }
        }
        return cnt;
    } 
    
    @Override
    public long getCollisions(int value){
        return collisions[value];
    }
    
    @Override
    public double calculateCorrelations(int from,int to){
        long maskFrom = 1;
        maskFrom = maskFrom << from % wordSizeBits;
        
        long maskTo = 1;
        maskTo = maskTo << to % wordSizeBits;
        
        int cntFrom = 0;
        int cntFromTo = 0;
        int offsetFrom = from / wordSizeBits;
        int offsetTo = to / wordSizeBits;
        
        for (int loc = 0; loc < bloom.length; loc++)
            if (bloom[loc] != null && offsetFrom < bloom[loc].length && (bloom[loc][offsetFrom] & maskFrom) != 0){
                cntFrom ++ ;
                if (offsetTo < bloom[loc].length && (bloom[loc][offsetTo] & maskTo) != 0){
                    cntFromTo ++ ;
                }
            }
        // Of the rows holding from, the fraction that also hold to; e.g. 4 such rows, 3 of them
        // with to, give 0.75. The result is 0 when no row holds from.
        return cntFrom > 0 ? (double) cntFromTo / cntFrom : 0;
    } 
    
    
    @Override
    public void calculateCorrelations(){
        long maskFrom;
        int cntFrom[] = new int[getMaxBits()+1];
        int cntFromTo[][] = new int[getMaxBits()+1][getMaxBits()+1];
        int offsetFrom;
        
        // Up to rows × maxBits × maxBits checks; counts are accumulated first and divided only at
        // the end.
        for (int loc = 0; loc < bloom.length; loc++)
            for (int from=0; from<getMaxBits(); from++){
                maskFrom = 1;
                maskFrom = maskFrom << (from % wordSizeBits);
                offsetFrom = from / wordSizeBits;
                if (bloom[loc] != null && offsetFrom < bloom[loc].length && (bloom[loc][offsetFrom] & maskFrom) != 0){
                    cntFrom[from] ++ ;
                    for (int to=0; to<getMaxBits(); to++){
                        long maskTo = 1;
                        maskTo = maskTo << (to % wordSizeBits);
                        int offsetTo = to / wordSizeBits;
                        if (offsetTo < bloom[loc].length && (bloom[loc][offsetTo] & maskTo) != 0)
                            cntFromTo[from][to] ++ ;
                    }
                }
            }
        for (int from=0; from<getMaxBits(); from++)
            for (int to=0; to<getMaxBits(); to++)
                if (cntFrom[from] > 0)
                    correlation[from][to] = (double) cntFromTo[from][to] / cntFrom[from];
    }
    
    private int hashFunction(long hash1) {
        // Folds the high and low halves of the key by XOR, reduces modulo the number of whole
        // word-sized blocks and scales back up, so this overload only yields row indices that are
        // multiples of words; e.g. 23 rows and 2 words give blocks 0 to 10, and a folded hash of 7
        // maps to row 14.
        int hash = (int) (hash1 >> 32) ^ (int) hash1;
        hash = Integer.hashCode(hash) % (bloom.length / words);
        // Java's % keeps the dividend's sign, so a negative remainder is flipped to stay in range.
        if (hash < 0 )
            hash = -hash;
        return hash * words;
    }  
    
    private void markBit(int bit, int loc){
        long mask = 1;
        mask = mask << (bit % wordSizeBits);
        int offset = bit / wordSizeBits;
        markBit(bit, loc, mask, offset);
    }

    /**
     * The bit is placed in one of three ways: allocate a missing row, widen a row too short for
     * the word, or OR into an existing word. A bit already present only bumps its collision
     * counter.
     */
    private void markBit(int bit, int loc, long mask, int offset){
        
        // lock striping: rows share a limited pool of lock objects
        synchronized (sync[loc % sync.length])
        {
            if (bloom[loc] == null) {
                //  Use sparse allocation
                bloom[loc] = new long[getRowAllocateSize(offset)]; // use minimal size allocation
                // Plain assignment is enough because the fresh word is zero.
                bloom[loc][offset] = mask;
            }
            else if (bloom[loc].length <= offset){
                // Arrays.copyOf keeps the existing words and zero-fills the new tail, so assigning
                // the mask loses no bits.
                bloom[loc] = Arrays.copyOf(bloom[loc], getRowAllocateSize(offset));
                bloom[loc][offset] = mask;
            }
            else if ((bloom[loc][offset] & mask) != 0)
                collisions[bit]++;
            else   
                bloom[loc][offset] |= mask;
        }
    }
    
    /* mark the bit in the mask (used for multiple items ) - 
     * no need for synchronized as this is supposed to be used from only one thread.
     */
    @Override
    public long[] markBit(long[] maskArray, int bit)
    {
        long mask = 1;
        mask = mask << (bit % wordSizeBits);
        int offset = bit / wordSizeBits;
        // maskArray must hold at least bit / 64 + 1 words; the same array is updated and returned.
        maskArray[offset] |= mask;
        return maskArray;
    }

    // smallest power of two strictly greater than offset
    public static int smalestLargerPowerOfTwo(int offset){
        // Copies the highest set bit into every lower position, then adds one; e.g. 5 becomes 7
        // and then 8, and 0 becomes 1.
        int n = offset;
        n |= n >> 1;
        n |= n >> 2;
        n |= n >> 4;
        n |= n >> 8;
        n |= n >> 16;
        return n + 1; 
    }
    private int getRowAllocateSize(int offset){
        // Filling below the power of two again makes the length twice that power minus one, which
        // exceeds offset before clamping; e.g. offset 1 gives 2 and then 3 words, while offset 2
        // gives 4, then 7, clamped to words.
        int n = smalestLargerPowerOfTwo(offset);
        n |= n >> 1;
        n |= n >> 2;
        n |= n >> 4;
        n |= n >> 8;
        n |= n >> 16;
        if (n < minimalRowSize) n = minimalRowSize;  // never below the minimal row size, never above the full row width
        else if (n > words) n = words;
        return n; 
    }
    
    @Override
    public void add(long l, int value){
        int loc =  hashFunction(l);
        markBit(value, loc);
    }
    
    @Override
    public boolean mightContain(long l, int value){
        int loc = hashFunction(l);
        long mask = 1;
        mask = mask << (value % wordSizeBits);
        int offset = value / wordSizeBits;
        // A row that is missing, or too short to reach the value's word, cannot hold the bit.
        if (bloom[loc] == null || bloom[loc].length <= offset)
            return false;
        if ((bloom[loc][offset] & mask) != 0)
            return true;
        return false;
    }
    
    // and's the bloomFilter with the given mask; returns zeroMask if the row is empty
    @Override
    public long[] matchMember(long l, long[] mask){
        // ANDs the caller's mask in place with the key's row and clears the words past the row's
        // length, so mask must be at least as long as that row. If the row is absent, the shared
        // zeroMask is returned and mask is left untouched.
        int loc = hashFunction(l);
        if (bloom[loc] == null)
            return zeroMask;  // return no results
        for (int offset = 0; offset < bloom[loc].length; offset++)
            mask[offset] &= bloom[loc][offset];
        for (int offset = bloom[loc].length; offset < mask.length; offset++)
            mask[offset] = 0;
        return mask;  
    }
    
    @Override
    public long[] matchMemberHits(long l, long[] hitsMask)
    {
        int loc = hashFunction(l);
        return matchMemberHitsLoc(loc, hitsMask);
    }

    @Override
    public long[] matchMemberHits(long l, long[] hitsMask, int amt)
    {
        int loc = hashFunction(l);
        return matchMemberHitsLoc(loc, hitsMask, amt);
    }

    @Override
    public long[] mightContain(long l){
        int loc = hashFunction(l);
        // Returns the internal row itself, which may be shorter than words; the int and String
        // overloads return padded copies instead.
        if (bloom[loc] == null)
            return zeroMask;
        return bloom[loc];
    }
    
////////////////////////////////// OVERLOADING FOR INT/////////////////////////////////////////
    private int hashFunction(int l) {
        // Integer.hashCode returns the value itself, so the row is the key's absolute remainder
        // modulo the row count.
        int hash = Integer.hashCode(l) % bloom.length;
        if (hash < 0 )
            hash = -hash;
        return hash;
    }  
    
    @Override
    public void add(int i, int value){
        int loc = hashFunction(i);
        markBit(value, loc);
    }
    
    @Override
    public boolean mightContain(int i, int value){
        int loc = hashFunction(i);
        long mask = 1;
        mask = mask << (value % wordSizeBits);
        int offset = value / wordSizeBits;
        if (bloom[loc] == null || bloom[loc].length <= offset)
            return false;
        if ((bloom[loc][offset] & mask) != 0)
            return true;
        return false;
    }

    // and's the bloomFilter with the given mask, 
    @Override
    public long[] matchMember(int i, long[] mask){
        int loc = hashFunction(i);
        if (bloom[loc] == null)
            return zeroMask;
        for (int offset = 0; offset < bloom[loc].length; offset++)
            mask[offset] &= bloom[loc][offset];
        for (int offset = bloom[loc].length; offset < mask.length; offset++)
            mask[offset] = 0;
        return mask;  
    }    
    
    @Override
    public long[] matchMemberHits(int i, long[] hitsMask)
    {
        int loc = hashFunction(i);
        return matchMemberHitsLoc(loc, hitsMask);
    }

    @Override
    public long[] matchMemberHits(int i, long[] hitsMask, int amt)
    {
        int loc = hashFunction(i);
        return matchMemberHitsLoc(loc, hitsMask, amt);
    }

    @Override
    public long[] mightContain(int i){
        int loc = hashFunction(i);
        // Copies up to words longs and zero-pads a shorter row, so the caller always gets a
        // full-width array of its own.
        if (bloom[loc] == null)
            return new long[words];
        return Arrays.copyOfRange(bloom[loc], 0, words);
    }
    
//////////////////////////// OVERLOADING FOR String ///////////////////////
    private int hashFunction(String key) {
        long hash = key.hashCode() % bloom.length;
        if (hash < 0 )
            hash = -hash;
        return (int) hash;
    }  
    
    @Override
    public void add(String key, int value){
        int loc = hashFunction(key);
        markBit(value, loc);
    }
    
    @Override
    public void add(ArrayList<String> keys, int value){
        // The mask and word offset depend only on value, so they are computed once for all keys.
        long mask = 1;
        mask = mask << (value % wordSizeBits);
        int offset = value / wordSizeBits;
        for (String key : keys)
        {
          int loc = hashFunction(key);
          markBit(value, loc, mask, offset);
        
        }   
    }
    
    @Override
    public void add(String[] keys, int value, int minIndex){
        
        long mask = 1;
        mask = mask << (value % wordSizeBits);
        int offset = value / wordSizeBits;
         
        // Only keys[0] to keys[minIndex - 1] are marked.
        for (int i=0; i<minIndex; i++)
        {
          int loc = hashFunction(keys[i]);
          markBit(value, loc, mask, offset);
        
        }   
    }

    @Override
    public boolean mightContain(String key, int value){
        int loc = hashFunction(key);
        long mask = 1;
        mask = mask << (value % wordSizeBits);
        int offset = value / wordSizeBits;
        if (bloom[loc] == null || bloom[loc].length <= offset)
            return false;
        if ((bloom[loc][offset] & mask) != 0)
            return true;
        return false;
    }

    // and's the bloomFilter with the given mask, 
    @Override
    public long[] matchMember(String key, long[] mask){
        int loc = hashFunction(key);
        if (bloom[loc] == null)
            return zeroMask;
        for (int offset = 0; offset < bloom[loc].length; offset++)
            mask[offset] &= bloom[loc][offset];
        for (int offset = bloom[loc].length; offset < mask.length; offset++)
            mask[offset] = 0;
        return mask;  
    }    
    
    @Override
    public long[] matchMemberHits(String key, long[] hitsMask)
    {
        int loc = hashFunction(key);
        return matchMemberHitsLoc(loc, hitsMask);
    }

    @Override
    public long[] matchMemberHits(String key, long[] hitsMask, int amt)
    {
        int loc = hashFunction(key);
        return matchMemberHitsLoc(loc, hitsMask, amt);
    }
    
    private long[] matchMemberHitsLoc(int loc, long[] hitsMask){
        return matchMemberHitsLoc(loc, hitsMask, 1);
    }
    
    private long[] matchMemberHitsLoc(int loc, long[] hitsMask, int amt){
        // An unallocated row still counts as one visit in the last slot, so that slot totals amt
        // per lookup.
        if (bloom[loc] == null)
            { 
                // just return rows count
                hitsMask[hitsMask.length-1] += amt;
                return hitsMask;
            }
         
        // Adds amt at each set bit of the row, then amt in the last slot; e.g. row bits {0, 2},
        // amt 3 and a 5-slot hitsMask add 3 to slots 0, 2 and 4. hitsMask must therefore be longer
        // than the highest set bit.
        int b = -1;
        while ( (b = (nextBitLocation(bloom[loc], b))) != -1)
            hitsMask[b]+= amt;
        hitsMask[hitsMask.length - 1] += amt;
        
        return hitsMask;
    }

        
    @Override
    public long[] mightContain(String key){
        int loc = hashFunction(key);
        if (bloom[loc] == null)
            return new long[words];
        return Arrays.copyOfRange(bloom[loc], 0, words);
    }

    /**
     * @return the maxBits
     */
    @Override
    public int getMaxBits() {
        return maxBits;
    }

    /**
     * @param maxBits the maxBits to set
     */
    @Override
    public void setMaxBits(int maxBits) {
        this.maxBits = maxBits;
    }
    
    @Override
    public long bloomMemSize(){
        // Estimates 8 bytes per row reference plus 8 per allocated long, with no array headers
        // counted.
        long size = 8 * bloom.length;
        for (long[] l : bloom)
            size += (l != null)? 8 * l.length: 0;
        return size;
    }

    public int[] bloomMemStatistics(){
        // Histogram of row lengths, with index 0 counting unallocated rows; a row is never
        // allocated longer than words, hence words + 1 slots.
        int counts[] = new int[words+1];
        for (long[] l : bloom)
            counts[(l != null)? l.length: 0] += 1;
        return counts;
    }

}
