package oracle.schema.analysis.util;

import java.util.Arrays;

import oracle.schema.analysis.log.AnalysisLogger;

/**
 * Holds bits in slots of `words` longs each. Bit ids run from 1 to maxBits: bit b sits in word
 * (b-1)/64 of its slot, at mask 1L<<((b-1)%64). For example, bit 70 is word 1, bit 5.
 */
public class DoubleBloomFilter {
	private long[] bloom;
	private int[] collisions;
	private int maxBits;
	private double [][] correlation;	// correlation array, counts
	private int words; // number of words to keep bits
	private final static int wordSizeBits = 64;
	// bloom sizes to choose from
	final static int[] prime = {5,11,23,47,97,199,409,823,1741,3469,
		6949,14033,28411,57557,116731,236897,480881,976369,1982627,4026031,
		8175383,16601593,33712729,68460391,139022417,282312799,573292817,1164186217};
	/** Default constructor, Bloom size is about 400mbytes per word
	 * @param bits max bits id we are going to add
	 */
	public DoubleBloomFilter (int bits) {
		this.setMaxBits(bits);
		// Rounds up to whole words: 96 bits need 2 words, 64 bits need 1.
		words = (this.getMaxBits()-1)/wordSizeBits + 1;
		// Indexed directly by the 1-based bit id, so it needs maxBits+1 entries.
		collisions = new int[this.getMaxBits()+1];
		correlation = new double[this.getMaxBits()][this.getMaxBits()];
		// 49979687 slots times 8 bytes is about 400 MB for each word.
		bloom = new long [49979687*words];
	}
	/** Constructor for specified supposed content size
	 * @param bits max bits id we are going to add
	 * @param size content size
	 */
	public DoubleBloomFilter (int bits, long size) {
		this.setMaxBits(bits);
		words = (this.getMaxBits()-1)/wordSizeBits + 1;
		collisions = new int[this.getMaxBits()+1];
		correlation = new double[this.getMaxBits()][this.getMaxBits()];
		// select size
		int id=0;
		// choose prime above 1 order of magnitude of content
		for (id=0; (id<prime.length-1) && ((prime[id]) <= (size*10)); id++);
		bloom = new long [prime[id]*words];
	}
	/**
	 * find position of the first set bit in a multiword mask
	 * @param mask
	 * 	multiword Long array
	 * @return
	 *  position of first set bit or -1 if none found
	 */
	public static int firstBitLocation (long[] mask) {
		return firstBitLocation(mask, 0);
	}
	/**
	 * find position of the next set bit in a multiword mask
	 * @param mask
	 * 	multiword Long array
	 * @param bit
	 *  starting position for search, excluded
	 * @return
	 *  position of first set bit found, -1 if none
	 */
	public static int firstBitLocation (long[] mask, int bit) {
		// calculate mask first bit location
		long t = 1;
		// The search starts after `bit`: with bit 0, position 1 is tested first, against the
		// lowest bit of mask[0].
		bit++;
		t <<= bit%wordSizeBits-1;
		for (; bit<mask.length*wordSizeBits; bit++) { // word loop
			// test word for not null mask
			if ((mask[bit/wordSizeBits]&t) != 0) {
				return bit;
			}
			t <<= 1;
			// Shifting past bit 63 gives 0, so the mask restarts at the lowest bit for the next
			// word.
			if (t==0) {
				t = 1;
			}
		} // or loop
		// Also returned for an empty array.
		return -1;
	}
	
	public int bloomLength() {
		return bloom.length/words;
	}
	public int bloomWords() {
		return words;
	}
	/**
	 * calculate array density
	 * @return
	 */
	public double calculateDensity () {
		// Fraction of slots with any bit set, from 0 to 1. The break counts each slot only once.
		int cnt = 0;
		for (int loc=0; loc < bloom.length; loc+=words) {
			for (int i=0; i < words; ++i) {
				if (bloom[loc+i] != 0) {
					++cnt;
					break;
				}
			}
		}
		return 1.0*cnt/(bloom.length/words);
	}
	/**
	 * calculate number of records hashed in bloom and had at least one true value at specified bit
	 * @param bit
	 * @return
	 */
	public long calculateCount (int bit) {
		// calculate
		int cnt = 0; // number of true bits 
		// Parsed as 1L<<((bit%64)-1). A long shift uses only the low 6 bits of its count, so for
		// bit 64 the count -1 acts as 63, which equals (bit-1)%64.
		long mask = (1L<<bit%wordSizeBits-1); // bit mask
		// Starts at the word that holds `bit` in the first slot, then steps one slot at a time.
		for (int loc=(bit-1)/wordSizeBits; loc < bloom.length; loc+=words) {
			// Counts each slot once. Adds that hit an already set bit are counted back from
			// collisions in the return.
			if ((bloom[loc] & (mask)) != 0) {
				++cnt;
			}
		}
		// return counts
		return cnt + getCollisions(bit);
	}
	/**
	 * for every bit calculate number of records hashed in bloom and had at least one true value at specified bit<br>
	 *  important assumption is that there is no bits on bit id 0 everywhere
	 * @return
	 */
	public long[] calculateCounts () {
		// calculate
		long[] cnt = new long[this.getMaxBits()+1];
		long mask;
		int offset, loc;
		for (loc=0; loc < bloom.length; loc+=words) {
			for (offset=0; offset < words; ++offset) {
				if (bloom[loc+offset] != 0) {
					break;
				}
			}
			// All words of the slot are zero, so it holds no bits.
			if (offset == words) {
				continue; // empty slot
			}
			mask = (1);
			// offset is reused as the word index and restarts at word 0 for the bit walk. Unlike
			// calculateCount, collisions are not added here.
			offset = 0;
			for (int bit=1; bit <=getMaxBits(); ++bit) {
				if ((bloom[loc+offset] & mask) != 0) {
					cnt[bit]++;
				}
				mask<<=1;
				if (mask==0) {
					mask=1;
					offset++;
				}
			}
		}
		// return counts
		return cnt;
	}
	/**
	 * @param bit
	 * @return number added as collisions to bit
	 */
	public long getCollisions(int bit) {
		// Counts adds whose slot already had this bit, including repeated adds of the same value.
		// Nothing here resets it.
		return collisions[bit];
	}
	/**
	 * Share of the slots with `from` set that also have `to` set. For example, 40 slots with from
	 * and 10 with both gives 0.25. Returns 0 when from is never set.
	 */
	public double calculateCorrelations (int from, int to) {
		// precalculate masks and offsets
		long maskFrom = (1L<<((from-1)%wordSizeBits));
		long maskTo = (1L<<((to-1)%wordSizeBits));
		int cntFrom = 0, cntFromTo=0;
		int offsetFrom = (from-1)/wordSizeBits;
		int offsetTo = (to-1)/wordSizeBits;
		int loc;
		for (loc=0; loc < bloom.length; loc+=words) {
			if ((bloom[loc+offsetFrom] & (maskFrom)) != 0) {
				++cntFrom;
				if ((bloom[loc+offsetTo] & (maskTo)) != 0) {
					++cntFromTo;
				}
			}
		}
		return cntFrom>0?1.0*cntFromTo/cntFrom:0;
	}
	
	public void calculateCorrelations () {
		// precalculate masks and offsets
		int[] cntFrom = new int[this.getMaxBits()+1];
		int[][] cntFromTo = new int[this.getMaxBits()+1][this.getMaxBits()+1];
		int loc, from, to, offsetFrom, offsetTo;
		long maskFrom, maskTo;
		// For every set `from`, all maxBits targets are scanned again, so the worst case costs
		// slots times maxBits squared.
		for (loc=0; loc < bloom.length; loc+=words) {
			// Index i here stands for bit id i+1: mask 1L<<(i%64) is the same mask as (b-1)%64.
			for (from = 0; from < getMaxBits(); ++from) {
				maskFrom = (1L<<from%wordSizeBits);
				offsetFrom = from/wordSizeBits;
				if ((bloom[loc+offsetFrom] & (maskFrom)) != 0) {
					cntFrom[from]++;
					for (to = 0; to < getMaxBits(); ++to) {
						maskTo = (1L << to%wordSizeBits);
						offsetTo = to/wordSizeBits;
						if ((bloom[loc+offsetTo] & (maskTo)) != 0) {
							cntFromTo[from][to]++;
						}
					}
				}
			}
		}
		for (from = 0; from < getMaxBits(); ++from) {			
			for (to = 0; to < getMaxBits(); ++to) {
				// Rows whose index never appears set are left unchanged, which avoids dividing by
				// zero.
				if (cntFrom[from] > 0) {
					correlation[from][to] = 1.0*cntFromTo[from][to]/cntFrom[from];
				}
			}
		}
	}
	
	private int hashFunction (final long num) {
		// convert long to int
		int hash = (((int)(num>>32))^(int)num);
		// Integer.hashCode returns the value itself. The remainder lies in -(n-1)..n-1, so
		// negating a negative result gives a slot from 0 to n-1. Values x and -x therefore share a
		// slot.
		hash = ((Integer) hash).hashCode()%(bloom.length/words);
		if (hash < 0) {
			hash = -hash;
		}
		// Returns the index of the slot's first word.
		return hash*words;
	}
	/** add number to bloom
	 * @param num
	 * @param bit
	 */
	public void add (long num, final int bit) {
		// calculate location in the bloom
		final int loc = hashFunction(num);
		long mask = 1L<<((bit-1)%wordSizeBits);
		int offset = (bit-1)/wordSizeBits;
		// check for collision
		if ((bloom[loc + offset] & (mask)) != 0) {
			// A bit that is already set is not written again; only the collision count for it
			// grows.
			collisions[bit]++;
		} else { 
			// add value
			bloom[loc+offset] |= (mask);
		}
	}
	/**
	 * @param num
	 * @param bit
	 * @return true is number might be in the bloom
	 */
	public boolean mightContain (long num, final int bit) {
		// calculate location in the bloom
		final int loc = hashFunction(num);
		long mask = (1L<<((bit-1)%wordSizeBits));
		int offset = (bit-1)/wordSizeBits;
		// check for collision
		if ((bloom[loc+offset] & mask) != 0) {
			// True can come from another value that hashed to the same slot. False means this
			// value was never added with that bit.
			return true;
		} else { 
			return false;
		}		
	}
	/** get pointer to mask only
	 * @param num
	 * @param mask
	 * @return pointer to mask array with only membership bits set
	 */
	public long[] matchMember(long num, long[] mask) {
		final int loc = hashFunction(num);
		for (int offset=0; offset < words; ++offset) {
			// ANDs into the caller's array in place, and that same array is returned. The array
			// needs at least `words` elements.
			mask[offset] &= bloom[loc+offset];
		}
		return mask;
	}
	/**
	 * @param num
	 * @return copy of the bloom words for the num
	 */
	public long[] mightContain(long num) {
		final int loc = hashFunction(num);
		// Returns a copy, so changes made by the caller do not reach the filter.
		return Arrays.copyOfRange(bloom, loc, loc+words);
	}
	private int hashFunction (final int num) {
		int hash = ((Integer) num).hashCode()%(bloom.length/words);
		if (hash < 0) {
			hash = -hash;
		}
		return hash*words;
	}
	/** add number to bloom
	 * @param num
	 * @param bit
	 */
	public void add (final int num, final int bit) {
		// calculate location in the bloom
		final int loc = hashFunction(num);
		long mask = 1L<<((bit-1)%wordSizeBits);
		int offset = (bit-1)/wordSizeBits;
		// check for collision
		if ((bloom[loc + offset] & (mask)) != 0) {
			collisions[bit]++;
		} else { 
			// add value
			bloom[loc+offset] |= (mask);
		}
	}
	/**
	 * @param num
	 * @param bit
	 * @return true is number might be in the bloom
	 */
	public boolean mightContain (final int num, final int bit) {
		// calculate location in the bloom
		final int loc = hashFunction(num);
		long mask = (1L<<((bit-1)%wordSizeBits));
		int offset = (bit-1)/wordSizeBits;
		// check for collision
		if ((bloom[loc+offset] & mask) != 0) {
			return true;
		} else { 
			return false;
		}		
	}
	/** get pointer to mask only
	 * @param num
	 * @param mask
	 * @return pointer to mask array with only membership bits set
	 */
	public long[] matchMember(int num, long[] mask) {
		final int loc = hashFunction(num);
		for (int offset=0; offset < words; ++offset) {
			mask[offset] &= bloom[loc+offset];
		}
		return mask;
	}
	/**
	 * @param num
	 * @return copy of the bloom words for the num
	 */
	public long[] mightContain(int num) {
		final int loc = hashFunction(num);
		return Arrays.copyOfRange(bloom, loc, loc+words);
	}
	private int hashFunction (final String str) {
		// String hash in long arithmetic, then the same remainder and sign handling as for
		// numbers.
		long hash = ((Integer) str.hashCode()).longValue()%(bloom.length/words);
		if (hash < 0) {
			hash = -hash;
		}
		// The cast applies to hash before the multiply.
		return (int) hash*words;
	}
	/** add string to bloom
	 * @param str
	 * @param bit
	 */
	public void add (final String str, final int bit) {
		// calculate location in the bloom
		final int loc = hashFunction(str);
		long mask = 1L<<((bit-1)%wordSizeBits);
		int offset = (bit-1)/wordSizeBits;
		// check for collision
		if ((bloom[loc + offset] & (mask)) != 0) {
			collisions[bit]++;
		} else { 
			// add value
			bloom[loc+offset] |= (mask);
		}
	}
	/**
	 * @param str
	 * @param bit
	 * @return true is string might be in the bloom
	 */
	public boolean mightContain (final String str, final int bit) {
		// calculate location in the bloom
		final int loc = hashFunction(str);
		long mask = (1L<<((bit-1)%wordSizeBits));
		int offset = (bit-1)/wordSizeBits;
		// check for collision
		if ((bloom[loc+offset] & mask) != 0) {
			return true;
		} else { 
			return false;
		}		
	}
	/** get pointer to mask only
	 * @param str
	 * @param mask
	 * @return pointer to mask array with only membership bits set
	 */
	public long[] matchMember(String str, long[] mask) {
		final int loc = hashFunction(str);
		for (int offset=0; offset < words; ++offset) {
			mask[offset] &= bloom[loc+offset];
		}
		return mask;
	}
	/**
	 * @param str
	 * @return copy of the bloom words for the str
	 */
	public long[] mightContain(String str) {
		final int loc = hashFunction(str);
		return Arrays.copyOfRange(bloom, loc, loc+words);
	}
	
	public static void main(String[] args) {
		BloomFilter bf = new BloomFilter1(96);
		int bloomLength = bf.bloomLength();
		AnalysisLogger.log("\nFunctional tests:");
		AnalysisLogger.log("Query for \"2000\":1 "+bf.mightContain("2000999",1));
		AnalysisLogger.log("Query for \"2000\":2 "+bf.mightContain("2000999",2));
		AnalysisLogger.log("Query for \"2000\":3 "+bf.mightContain("2000999",3));
		AnalysisLogger.log("Query for \"2000\":4 "+bf.mightContain("2000999",4));
		AnalysisLogger.log("Query for \"2000\":70 "+bf.mightContain("2000999",70));
		AnalysisLogger.log("Query for 2000:1 "+bf.mightContain(2000,1));
		AnalysisLogger.log("Query for 2000:2 "+bf.mightContain(2000,2));
		AnalysisLogger.log("Query for 2000:3 "+bf.mightContain(2000,3));
		AnalysisLogger.log("Query for 2000:4 "+bf.mightContain(2000,4));
		AnalysisLogger.log("Adding \"2000\" and 2000 for 1,3,4");
		bf.add("2000999",1);
		bf.add("2000999",3);
		bf.add("2000999",4);
		bf.add("2000999",70);
		bf.add(2000,1);
		bf.add(2000,3);
		bf.add(2000,4);
		bf.add(2005,75);
		AnalysisLogger.log("Query for \"2000\":1 "+bf.mightContain("2000999",1));
		AnalysisLogger.log("Query for \"2000\":2 "+bf.mightContain("2000999",2));
		AnalysisLogger.log("Query for \"2000\":3 "+bf.mightContain("2000999",3));
		AnalysisLogger.log("Query for \"2000\":4 "+bf.mightContain("2000999",4));
		AnalysisLogger.log("Query for \"2000\":70 "+bf.mightContain("2000999",70));
		AnalysisLogger.log("Query for 2000:1 "+bf.mightContain(2000,1));
		AnalysisLogger.log("Query for 2000:2 "+bf.mightContain(2000,2));
		AnalysisLogger.log("Query for 2000:3 "+bf.mightContain(2000,3));
		AnalysisLogger.log("Query for 2000:4 "+bf.mightContain(2000,4));
		AnalysisLogger.log("Query for 2005 "+BloomFilter1.firstBitLocation(bf.mightContain(2005)));
		// loop
		AnalysisLogger.log("\nPerformance tests:");
		final int loops = 10000000;
		long start = System.currentTimeMillis();
		for (int i=0; i < loops; ++i) {
			bf.add(2000+i,1);
		}
		AnalysisLogger.log("Total int add "+(System.currentTimeMillis()-start)+"[ms]");
		// Milliseconds divided by loops*1e-6 gives nanoseconds per call: 500 ms over 10,000,000
		// calls is 50 ns.
		AnalysisLogger.log("Average int add "+((System.currentTimeMillis()-start)/(loops*1e-6))+"[ns]");
		start = System.currentTimeMillis();
		for (int i=0; i < loops; ++i) {
			new StringBuilder("2001999").append(i).toString();
		}
		// Time to build the strings alone. It is subtracted below so the average covers the lookup
		// only.
		long totalPrep = System.currentTimeMillis()-start;
		start = System.currentTimeMillis();
		for (int i=0; i < loops; ++i) {
			String str = new StringBuilder("2000999").append(i).toString(); 
			bf.mightContain(str,i%32);
		}
		AnalysisLogger.log("Average String mightContain "+((System.currentTimeMillis()-start-totalPrep)/(loops*1e-6))+"[ns]");
		start = System.currentTimeMillis();
		for (int i=0; i < loops; ++i) {
			bf.mightContain(2000+i,i%32);
		}
		AnalysisLogger.log("Average int mightContain "+((System.currentTimeMillis()-start)/(loops*1e-6))+"[ns]");
		start = System.currentTimeMillis();
		for (int i=0; i < loops; ++i) {
			bf.mightContain((long) bloomLength+i,i%32);
		}
		AnalysisLogger.log("Average long mightContain "+((System.currentTimeMillis()-start)/(loops*1e-6))+"[ns]");
		System.out.printf("density = %6.2f%%\n", bf.calculateDensity()*100.0);
		start = System.currentTimeMillis();
		bf.calculateCorrelations(1,2);
		AnalysisLogger.log("one pair correlations "+(System.currentTimeMillis()-start)+"[ms]");
		start = System.currentTimeMillis();
		bf.calculateCorrelations();
		AnalysisLogger.log("all pair correlations "+(System.currentTimeMillis()-start)+"[ms]");
	}
	public int getMaxBits() {
		return maxBits;
	}
	public void setMaxBits(int maxBits) {
		this.maxBits = maxBits;
	}
}
