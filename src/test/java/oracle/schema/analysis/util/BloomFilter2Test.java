package oracle.schema.analysis.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BloomFilter2Test {

    /* The FK discovery loads each PK column's values under the column's bit and asks for them back:
     * every value put in must be found, for string, int and long keys, on bits past the first word. */
    @Test
    void findsEveryValuePutIn() {
        // 150 bits take three 64-bit words, as the three-long mask in the next test shows.
        int bits = 150;
        BloomFilter2 filter = new BloomFilter2(bits, 500);
        for (int i = 0; i < 500; i++) {
            // 7 and 150 share no factor, so i from 0 to 149 hits every bit, in all three words.
            int bit = (i * 7) % bits;
            filter.add("key-" + i, bit);
            // Up to i = 129 these ints are negative (129 * 31 - 4000 = -1).
            filter.add(i * 31 - 4000, bit);
            filter.add(i * 1_000_003L, bit);
        }
        for (int i = 0; i < 500; i++) {
            int bit = (i * 7) % bits;
            assertTrue(filter.mightContain("key-" + i, bit), "string " + i);
            assertTrue(filter.mightContain(i * 31 - 4000, bit), "int " + i);
            assertTrue(filter.mightContain(i * 1_000_003L, bit), "long " + i);
        }
    }

    /* The accurate FK check ands each fact value's row into the mask of the candidate PK columns:
     * a value put in under a bit of the first word leaves no bit of the later words set. */
    @Test
    void matchKeepsOnlyTheBitsOfTheValue() {
        BloomFilter2 filter = new BloomFilter2(150, 500);
        filter.add("key", 3);
        // With every bit of the mask set, only bit 3 of the first word may stay.
        assertArrayEquals(new long[] { 1L << 3, 0, 0 }, filter.matchMember("key", new long[] { -1L, -1L, -1L }));
    }
}
