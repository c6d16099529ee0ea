package oracle.schema.analysis.util;

import java.util.ArrayList;

/**
 * Each location holds bloomWords() longs, so one location records any combination of bits. In
 * BloomFilter1, bits are numbered from 1 to getMaxBits().
 */
public interface BloomFilter {
	
	/**
	 * Number of locations, not the number of longs backing them.
	 */
	public int bloomLength();
	
	/**
	 * Size in bytes of the backing storage.
	 */
	public long bloomMemSize();
	
	/**
	 * gets the number of longs per bloom location
	 * @return  number of longs per bloom location
	 */
	public int bloomWords();
	
	/**
	 * calculates the density of the bloom filter, the fraction of locations with any bits set.
	 * @return  bloom filter density
	 */
	public double calculateDensity();
	
	/**
	 * for a particular bit, calculates an estimate of the the total count of inserts of that bit.
	 * counts the number of unique locations with this bit set, and then adds the collisions as an estimate
	 * of the number of collisions resulting in this bit staying on (rather than falling off).  Assumes 
	 * that all location's with more than one inserted member of the set will have this flag in the bit set.
	 * @param bit the bit we are studying
	 * @return the total number of unique members that were inserted with this bit
	 */
	
	public long calculateCount(int bit);
	
	/**
	 * calculates the total count of inserts for each bit in the bloom filter
	 * @return counts indexed by bit
	 */
	public long[] calculateCounts();
	
	/**
	 * get the number of collisions of the bloom filter we detected:
	 * number of times when a bit position was hit, but it was already set
	 * @param bit the bit we are studying
	 * @return number of detected collisions for this bit
	 */
	public long getCollisions(int bit);
	
	/**
	 * calculates the correlation structure for bits, by finding the
	 * fraction of locations with the first bit set where the second is also set.
	 * @param bit1 the primary bit
	 * @param bit2 the secondary bit
	 * @return fraction of locations with bit1 set that also have bit2 set
	 */
	public double calculateCorrelations(int bit1, int bit2);

	/**
	 * Fills the filter's internal bit-by-bit table instead of returning a value.
	 */
	public void calculateCorrelations();
	
	/**
	 * adds a single long value to the bloom filter,
	 * sets the location's mask, but detects a collision
	 * if that bit was already set when we came here
	 * @param Long value
	 * @param bit the bit for the value
	 */	
	public void add(long Long, int bit);

	/**
	 * returns true if the set might contain this value, false if it does not.
	 * An ambiguous value is possible due to the hashing function and concurrent set values.
	 * @param Long value to test for membership
	 * @param bit the bit to test
	 * @return true if the set might contain the value, false if it definitely does not.
	 */
	public boolean mightContain(long Long, int bit);
	
	/**
	 * sets mask values to be intersection with those in the set
	 * @param mask the prime intersection bitmap for this value
	 * @return intersection of mask with the set's bitmap at this value
	 */
	public long[] matchMember(long Long, long[] mask);
	
	/**
	 * gets a copy of the chunk of the mask for this bloom at the location of the value
	 * @param Long value to look up
	 * @return copy of the mask words at the value's location
	 */
	public long[] mightContain(long Long);
	
	/**
	 * adds a single integer value to the bloom filter,
	 * sets the location's mask, but detects a collision
	 * if that bit was already set when we came here
	 * @param i value
	 * @param bit the bit for the value
	 */	
	public void add(int i, int bit);

	/**
	 * returns true if the set might contain this value, false if it does not.
	 * An ambiguous value is possible due to the hashing function and concurrent set values.
	 * @param i value to test for membership
	 * @param bit the bit to test
	 * @return true if the set might contain the value, false if it definitely does not.
	 */
	
	public boolean mightContain(int i, int bit);
	
	/**
	 * sets mask values to be intersection with those in the set
	 * @param mask the prime intersection bitmap for this value
	 * @return intersection of mask with the set's bitmap at this value
	 */
	public long[] matchMember(int i, long[] mask);
	
	/**
	 * gets a copy of the chunk of the mask for this bloom at the location of the value
	 * @param i value to look up
	 * @return copy of the mask words at the value's location
	 */
	public long[] mightContain(int i);
	
	/**
	 * registers a string in the bloom filter structure
	 * @param str
	 * @param bit
	 */
	public void add(String str, int bit);
	
	/**
	 * registers a set of strings in the bloom filter - a more efficient way of adding several strings
	 * for the same bit.
	 * @param strings
	 * @param bit
	 * @param count
	 */
	public void add(String[] strings, int bit, int count);
	
	/**
	 * registers a collection of strings in the bloom filter - a more efficient way of adding several strings
	 * for the same bit.
	 * @param strings
	 * @param bit
	 */
	public void add(ArrayList<String> strings, int bit);
	
	/**
	 * returns true if the set might contain this value, false if it does not.
	 * An ambiguous value is possible due to the hashing function and concurrent set values.
	 * @param str value to test for membership
	 * @param bit the bit to test
	 * @return true if the set might contain the value, false if it definitely does not.
	 */
	
	public boolean mightContain(String str, int bit);
	
	/**
	 * sets mask values to be intersection with those in the set
	 * @param mask the prime intersection bitmap for this value
	 * @return intersection of mask with the set's bitmap at this value
	 */
	public long[] matchMember(String str, long[] mask);
	
	/**
	 * gets a copy of the chunk of the mask for this bloom at the location of the value
	 * @param str value to look up
	 * @return copy of the mask words at the value's location
	 */
	public long[] mightContain(String str);
	
	/**
	 * returns the maximum number of bits in a Bloom Filter 
	 * @return maximum number of bits in any bloom filter
	 */
	public int getMaxBits();
	
	/**
	 * sets the maximum number of bits in a Bloom Filter.
	 * @param maxBits
	 */
	public void setMaxBits(int maxBits);
	
	public long[] matchMemberHits(long Long, long[] hits);
	
	public long[] matchMemberHits(int i, long[] hits);
	
	public long[] matchMemberHits(String str, long[] hits);
	
	/**
	 * Sets the given bit in maskArray and returns that same array. In BloomFilter1, bit b lands in
	 * word (b-1)/64 at position (b-1)%64.
	 */
	public long[] markBit(long[] mask, int bit);
	
	public long[] matchMemberHits(String str, long[] hits, int bit);
	
	public long[] matchMemberHits(long Long, long[] hits, int bit);
	
	public long[] matchMemberHits(int i, long[] hits, int bit);
}
