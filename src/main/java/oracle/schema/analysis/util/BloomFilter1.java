package oracle.schema.analysis.util;

import java.util.ArrayList;
import java.util.Arrays;

import oracle.schema.analysis.log.AnalysisLogger;

/**
 * bloom is split into locations of `words` consecutive longs. A 1-based bit b is stored in word
 * (b-1)/64 at position (b-1)%64. Example: with maxBits 100, words is 2 and bit 65 is word 1,
 * position 0.
 */
public class BloomFilter1 implements BloomFilter {
	
	// the bloom filter contents array:  array of longs where each value registers the mask of one of the bits we wish to flag
	private long[] bloom;
	
	// the detected collisions across the number of bits in this set
	private int[] collisions;
	
	// maximum number of bits in bloom filter
	private int maxBits;
	
	// an array of correlation values between each bit and each other bit
	private double[][] correlation;
	
	// the number of longs in the bit array for each location in the filter
	private int words;

	private static final int wordSizeBits = 64;
	
	/**
	 * Candidate location counts in ascending order, used as the hash modulus by the sized
	 * constructor.
	 */
	static final int[] prime = { 
		   5,          11,          23,          47,         97,        199,        409,        823,       1741,       3469,
        6949,       14033,       28411,       57557,     116731,     236897,     480881,     976369,    1500007,    1982627,
     3000017,     4026031,     6000011,     8175383,   12000017,   16601593,   24000001,   33712729,   48000013,   68460391,
   100000007,   139022417,  220000013,  282312799,  430000013,  573292817,  860000023, 1164186217 };

	/**
	 * Construct a Bloom Filter for up to the specific number of bits, using a fixed number of locations
	 * @param bloomBits
	 */
	public BloomFilter1(int bloomBits) {
		setMaxBits(bloomBits);
		// This is the ceiling of maxBits/64: maxBits 64 gives 1 word, and 65 gives 2.
		words = ((getMaxBits()-1) / 64) + 1;
		// Bits are 1-based, so index 0 is never used.
		collisions = new int[getMaxBits()+1];
		// Memory grows as maxBits squared. calculateCorrelations() fills this table using 0-based
		// indices.
		correlation = new double[getMaxBits()][getMaxBits()];
		// A fixed location count: each word of width costs about 400 MB (49979687 × 8 bytes).
		bloom = new long[49979687 * words];
	}
	
	/**
	 * Construct a Bloom Filter for up to the specific number of bits, sizing the locations from the size hint
	 * @param bloomBits
	 * @param sizeHint
	 */
	public BloomFilter1(int bloomBits, long sizeHint) {
		setMaxBits(bloomBits);
		words = ((getMaxBits()-1) / 64) + 1;
		collisions = new int[getMaxBits()+1];
		correlation = new double[getMaxBits()][getMaxBits()];
		// compute prime needed ...
		int id = 0;
		// Picks the first entry above 10 × sizeHint. The loop stops early at the last entry or
		// when entry × words would reach the int limit. Example: sizeHint 1000 gives 10000, which
		// selects 14033.
		while (id < prime.length-1 && prime[id] <= sizeHint * 10 && ((long)prime[id]) * words < Integer.MAX_VALUE-5) {
			id++;
		}
		// Steps back one entry when the chosen size would be too large for a Java array.
		if (((long)prime[id]) * words >= Integer.MAX_VALUE-5) {
			id--;
			AnalysisLogger.log("Reached index limits (words=" + words + ", size=" + sizeHint + ") - results may be less accurate." );
		}
		bloom = new long[prime[id] * words];
	}

	/**
	 * finds the location of the first bit set in an array of longs.
	 * @param mask array of longs, probably one element in bloom filter
	 * @return array position of first bit set in the bloom filter
	 */
	public static int firstBitLocation(long[] mask) {
		// Passing 0 starts the search at position 1, the lowest bit of mask[0].
		return nextBitLocation(mask, 0);
	}
	
	/**
	 * finds the next set-bit location after a given position
	 * @param mask array of longs, probably one element in bloom filter
	 * @param start 'free' position search must exceed start - e.g., start 0 will NOT find
	 *               the first position
	 * @return the next set position in the bloom filter, or -1 if none.
	 */
	public static int nextBitLocation(long[] mask, int start) {
		long t = 1;
		start++;
		int entry = (start % wordSizeBits) - 1;
		t <<= entry;
		int cnt = start;
		while (cnt < wordSizeBits * mask.length) {
			if ((mask[cnt/wordSizeBits] &t) != 0) {
				return cnt;
			}
			t <<= 1;
			// Wraps the probe back to the lowest bit once it has shifted past bit 63.
			if (t == 0) { t = 1; }
			cnt++;
		}
		return -1;
	}

	@Override
	public int bloomLength() {
		return bloom.length / words;
	}
	
	@Override
	public int bloomWords() {
		return words;
	}
	
	@Override
	public double calculateDensity() {
		int cnt = 0;
		int i = 0;
		while (i < bloom.length) {
			int wordCtr = 0;
			// A location counts as occupied if any of its words is nonzero.
			while (wordCtr < words && bloom[i+wordCtr] == 0) {  wordCtr++; }
			if (wordCtr < words) {
				cnt++;
			}
			i += words;
		}
		// Example: 7000 occupied locations out of 14033 gives about 0.499.
		return cnt * 1.0 / (bloom.length / words);
	}
	
	@Override
	public long calculateCount(int bit) {
		int cnt = 0;
		// For bit ≥ 1 this equals (bit-1)%64. For bit 64 the shift count -1 is reduced mod 64 by
		// Java to 63.
		int bt = (bit % wordSizeBits) - 1;
		long mask = 1;
		mask <<= bt;
		int j = (bit-1) / wordSizeBits;
		while (j < bloom.length) {
			if ((bloom[j] & mask) != 0) {
			   cnt ++;	
			}
			j += words;
		}
		// Each set bit stands for one insert, and the collisions add the inserts that found the
		// bit already set.
		return (cnt + getCollisions(bit));
	}
	
	@Override
	public long[] calculateCounts() {
		// Indexed by 1-based bit, so index 0 stays 0.
		long[] cnt = new long[getMaxBits()+1];
		int i = 0;
		while (i < bloom.length) {
			int wordCtr = 0;
			while (wordCtr < words && bloom[i+wordCtr] == 0) { wordCtr++; }
			if (wordCtr < words) {
				long mask = 1;
				int m = 0;
				int cntr = 1;
				while (cntr <= getMaxBits()) {
					if ((bloom[i+m] & mask) != 0) {
						cnt[cntr]++;
					}
					mask <<= 1;
					if (mask == 0) {
						mask = 1;
						m ++;
					}
					cntr++;
				}
			}
			i += words;
		}
		return cnt;
	}

	@Override
	public long getCollisions(int bit) {
		return collisions[bit];
	}
	
	@Override
	public double calculateCorrelations(int bit1, int bit2) {
		int cnt1 = 0;
		int cnt2 = 0;
		
		long l1 = 1;
		long l2 = 1;
		// These indices are 1-based, matching add. The no-argument overload below uses 0-based
		// indices.
		l1 <<= ((bit1-1) % wordSizeBits);
		l2 <<= ((bit2-1) % wordSizeBits);
		
		int m1 = (bit1-1) / wordSizeBits;
		int m2 = (bit2-1) / wordSizeBits;
		
		int i = 0;
		while (i < bloom.length) {
			if ((bloom[i + m1] & l1) != 0) {
				cnt1++;
				if ((bloom[i + m2] & l2) != 0) { cnt2++; }
			}
			i += words;
		}	
		// Returns 0 when bit1 is never set, which avoids dividing by zero.
		return cnt1 > 0 ? cnt2 *1.0 / cnt1 : 0;
	}

	@Override
	public void calculateCorrelations() {
		// Bits here run from 0 to maxBits-1, so correlation[b][c] refers to 1-based bits b+1 and
		// c+1. The cost is locations × maxBits².
		int[] cnt1 = new int[getMaxBits()+1];
		int[][] cnt2 = new int[getMaxBits()+1][getMaxBits()+1];
		int i = 0;
		while (i < bloom.length) {
			int bit1 = 0;
			while (bit1 < getMaxBits()) {
				long l1 = 1;
				l1 <<= (bit1 % wordSizeBits);
				int m1 = bit1 / wordSizeBits;
				if ((bloom[i + m1] & l1) != 0) {
					cnt1[bit1]++;
					int bit2 = 0;
					while (bit2 < getMaxBits()) {
						long l2 = 1;
						l2 <<= (bit2 % wordSizeBits);
						int m2 = bit2 / wordSizeBits;
						if ((bloom[i + m2] & l2) != 0) { 
							cnt2[bit1][bit2]++;
						}
						bit2++;
					}					
				}
				bit1++;
			}
			i += words;
		}
		int bit1 = 0;
		while (bit1 < getMaxBits()) {
			int bit2 = 0;
			while (bit2 < getMaxBits()) {
				// Rows for bits that are never set keep their previous values.
				if (cnt1[bit1] > 0)	{
					correlation[bit1][bit2] = cnt2[bit1][bit2] * 1.0 / cnt1[bit1];
				} 
				bit2 ++;
			}
			bit1 ++;
		}
	}
	
	private int hashFunction(long l) {
		// Folds 64 bits into 32 by XOR-ing the halves. As a result, 0x1_00000002 and 0x2_00000001
		// hash alike.
		int hash = ((int)(l >> 32)) ^ ((int)(l & 0xFFFFFFFF));
		// The remainder takes the sign of the dividend, hence the negation below. The result is
		// always less than the number of locations.
		hash = Integer.hashCode(hash) % (bloom.length/words);
		if (hash < 0) { hash = -hash; }
		// Converts a location number into the offset of that location's first word.
		return (hash*words);
	}
	
	@Override
	public void add(long l, int bit) {
		int d = hashFunction(l);
		long mask = 1;
		mask <<= (((bit-1) % wordSizeBits));
		int m = (bit-1) / wordSizeBits;
		// A bit that is already set counts as a collision and leaves the filter unchanged.
		if ((bloom[d + m] & mask) != 0) {
			collisions[bit]++;
		} else {
			bloom[d + m] |= mask;
		}
	}
	
	@Override
	public boolean mightContain(long l, int bit) {
		int d = hashFunction(l);
		long mask = 1;
		mask <<= (((bit-1) % wordSizeBits));
		int m = (bit-1) / wordSizeBits;
		if ((bloom[d + m] & mask) != 0) {
			return true;
		}
		return false;
	}
	
	@Override
	public long[] matchMember(long l, long[] mask) {
		int d = hashFunction(l);
		for (int i = 0; i < words; i++) {
			// ANDs into the caller's array in place. mask needs at least `words` entries.
			mask[i] &= bloom[d+i];
		}
		return mask;
	}

	@Override
	public long[] mightContain(long l) {
		int d = hashFunction(l);
		// Returns a copy, so changes by the caller never reach the filter.
		return Arrays.copyOfRange(bloom, d, d + words);
	}
	
	private int hashFunction(int i) {
		int hash = Integer.hashCode(i) % (bloom.length/words);
		if (hash < 0) { hash = -hash; }
		return (hash*words);
	}

	@Override
	public void add(int i, int bit) {
		int d = hashFunction(i);
		long mask = 1;
		mask <<= (((bit-1) % wordSizeBits));
		int m = (bit-1) / wordSizeBits;
		if ((bloom[d + m] & mask) != 0) {
			collisions[bit]++;
		} else {
			bloom[d + m] |= mask;
		}
	}
	
	@Override
	public boolean mightContain(int i, int bit) {
		int d = hashFunction(i);
		long mask = 1;
		mask <<= (((bit-1) % wordSizeBits));
		int m = (bit-1) / wordSizeBits;
		if ((bloom[d + m] & mask) != 0) {
			return true;
		}
		return false;
	}
	
	@Override
	public long[] matchMember(int i, long[] mask) {
		int d = hashFunction(i);
		for (int j=0; j < words; j++) {
			mask[j] &= bloom[d+j];
		}
		return mask;
	}

	@Override
	public long[] mightContain(int i) {
		int d = hashFunction(i);
		return Arrays.copyOfRange(bloom, d, d + words);
	}
	
	private int hashFunction(String str) {
		// A null str throws NullPointerException.
		long hash = str.hashCode() % (bloom.length/words);
		if (hash < 0) { hash = -hash; }
		return ((int)hash)*words;
	}
	
	@Override
	public void add(String str, int bit) {
		int d = hashFunction(str);
		long mask = 1;
		mask <<= (((bit-1) % wordSizeBits));
		int m = (bit-1) / wordSizeBits;
		if ((bloom[d + m] & mask) != 0) {
			collisions[bit]++;
		} else {
			bloom[d + m] |= mask;
		}
	}
	
	@Override
	public void add(String[] strings, int bit, int count) {
		// The bit mask and word offset are computed once for the whole batch.
		long mask = 1;
		mask <<= (((bit-1) % wordSizeBits));
		int m = (bit-1) / wordSizeBits;
		// Only the first count entries are used, so count must not exceed strings.length.
		for (int j=0; j<count; j++) {
			int d = hashFunction(strings[j]);
			if ((bloom[d + m] & mask) != 0) {
				collisions[bit]++;
			} else {
				bloom[d + m] |= mask;
			}
		}
	}
	
	@Override
	public void add(ArrayList<String> strings, int bit) {
		long mask = 1;
		mask <<= (((bit-1) % wordSizeBits));
		int m = (bit-1) / wordSizeBits;
		for (String str: strings) {
			int d = hashFunction(str);
			if ((bloom[d + m] & mask) != 0) {
				collisions[bit]++;
			} else {
				bloom[d + m] |= mask;
			}
		}
	}

	@Override
	public boolean mightContain(String str, int bit) {
		int d = hashFunction(str);
		long mask = 1;
		mask <<= (((bit-1) % wordSizeBits));
		int m = (bit-1) / wordSizeBits;
		if ((bloom[d + m] & mask) != 0) {
			return true;
		}
		return false;
	}
	
	@Override
	public long[] matchMember(String str, long[] mask) {
		int d = hashFunction(str);
		for (int i = 0; i < words; i++) {
			mask[i] &= bloom[d+i];
		}	
		return mask;
	}

	@Override
	public long[] mightContain(String str) {
		int d = hashFunction(str);
		return Arrays.copyOfRange(bloom, d, d + words);
	}
	
	
	@Override
	public int getMaxBits() {
		return maxBits;
	}

	@Override
	public void setMaxBits(int maxBits) {
		this.maxBits = maxBits;
	}

	@Override
	public long bloomMemSize() {
		int nb = 8;
		// 8 bytes per long. The cast comes before the multiply so the product cannot overflow int.
		// Example: 14033 locations × 2 words × 8 gives 224,528 bytes.
		return (long) bloom.length * nb;
	}

	@Override
	public long[] matchMemberHits(long Long, long[] hits) {
		return null;
	}

	@Override
	public long[] matchMemberHits(int i, long[] hits) {
		return null;
	}

	@Override
	public long[] matchMemberHits(String str, long[] hits) {
		return null;
	}

	@Override
	public long[] matchMemberHits(long Long, long[] hits, int bit) {
		return null;
	}

	@Override
	public long[] matchMemberHits(int i, long[] hits, int bit) {
		return null;
	}

	@Override
	public long[] matchMemberHits(String str, long[] hits, int bit) {
		return null;
	}

	@Override
	public long[] markBit(long[] maskArray, int bit) {
		// Bit 70 maps to word 1, position 5. The caller's array is modified and returned.
		long mask = 1L << ((bit-1) % wordSizeBits);
		int m = (bit-1)/wordSizeBits;
		maskArray[m] |= mask;
		return maskArray;
	}

}
