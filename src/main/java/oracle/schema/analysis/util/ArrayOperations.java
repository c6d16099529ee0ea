package oracle.schema.analysis.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.schema.analysis.log.AnalysisLogger;

/**
 * Static helpers over arrays. The max, min and sum methods only read their input and never modify
 * it.
 */
public class ArrayOperations {
	
	/**
	 * get the index of the maximum comparable
	 * @param data  an array of comparables
	 * @return  the index of the maximum element
	 */
	public static int getIndexOfMax(Comparable[] data) {
		// The comparison is strict, so on ties the earliest index wins. An empty array returns 0,
		// which is not a valid index there. A null element throws NullPointerException.
		int max = 0;
		for (int i = 1; i < data.length; i++) {
			if (data[max].compareTo(data[i]) < 0) {
				max = i;
			}
		}
		return max;
	}
	
	/**
	 * get the index of the maximum integer
	 * @param data  an array of ints
	 * @return the index of the maximum element
	 */
	public static int getIndexOfMax(int[] data) {
		// Ties keep the earliest index. An empty array returns 0 without reading any element.
		int max = 0;
		for (int i = 1; i < data.length; i++) {
			if (data[max] < data[i]) {
				max = i;
			}
		}
		return max;
	}
	
	/**
	 * get the index of the maximum double
	 * @param data  an array of doubles
	 * @return the index of the maximum element
	 */
	
	public static int getIndexOfMax(double[] data) {
		int max = 0;
		for (int i = 1; i < data.length; i++) {
			// Any comparison with NaN is false, so NaN never replaces a candidate. A NaN at index
			// 0 is kept, e.g. {NaN, 3.0} gives 0.
			if (data[max] < data[i]) {
				max = i;
			}
		}
		return max;
	}
	
	/**
	 * get the index of the maximum long
	 * @param data array of longs
	 * @return the index of the maximum element
	 */
	public static int getIndexOfMax(long[] data) {
		int max = 0;
		for (int i = 1; i < data.length; i++) {
			if (data[max] < data[i]) {
				max = i;
			}
		}
		return max;
	}
	
	/**
	 * get the maximum comparable
	 * @param data  an array of comparables
	 * @return  the maximum element
	 */
	public static Comparable getMax(Comparable[] data) {
		// An empty array throws ArrayIndexOutOfBoundsException here. Comparing data[0] with itself
		// in the loop changes nothing.
		Comparable max = data[0];
		for (Comparable val : data) {
			if (max.compareTo(val) < 0) {
				max = val;
			}
		}
		return max;
	}

	/**
	 * get the maximum integer
	 * @param data  an array of ints
	 * @return the maximum element
	 */
	public static int getMax(int[] data) {
		int max = data[0];
		for (int val : data) {
			if (max < val) {
				max = val;
			}
		}
		return max;
	}

	/**
	 * get the maximum double
	 * @param data  an array of doubles
	 * @return the maximum element
	 */
	
	public static double getMax(double[] data) {
		double max = data[0];
		for (double val : data) {
			// NaN never replaces max, but a NaN in data[0] is returned as is.
			if (max < val) {
				max = val;
			}
		}
		return max;
	}
	
	/**
	 * get the maximum long
	 * @param data array of longs
	 * @return the maximum element
	 */
	public static long getMax(long[] data) {
		long max = data[0];
		for (long val : data) {
			if (max < val) {
				max = val;
			}
		}
		return max;
	}

	/**
	 * get the index of the minimum comparable
	 * @param data  an array of comparables
	 * @return  the index of the minimum element
	 */
	public static int getIndexOfMin(Comparable[] data) {
		int min = 0;
		for (int i = 1; i < data.length; i++) {
			// The comparison is strict, so on ties the earliest index wins. An empty array returns
			// 0.
			if (data[min].compareTo(data[i]) > 0) {
				min = i;
			}
		}
		return min;
	}
	
	

	/**
	 * get the index of the minimum integer
	 * @param data  an array of ints
	 * @return the index of the minimum element
	 */
	public static int getIndexOfMin(int[] data) {
		int min = 0;
		for (int i = 1; i < data.length; i++) {
			if (data[min] > data[i]) {
				min = i;
			}
		}
		return min;
	}
	
	/**
	 * get the index of the minimum long
	 * @param data  an array of longs
	 * @return the index of the minimum element
	 */
	public static int getIndexOfMin(long[] data) {
		int min = 0;
		for (int i = 1; i < data.length; i++) {
			if (data[min] > data[i]) {
				min = i;
			}
		}
		return min;
	}

	/**
	 * get the index of the minimum double
	 * @param data  an array of doubles
	 * @return the index of the minimum element
	 */
	
	public static int getIndexOfMin(double[] data) {
		int min = 0;
		for (int i = 1; i < data.length; i++) {
			if (data[min] > data[i]) {
				min = i;
			}
		}
		return min;
	}
	
	/**
	 * get the minimum comparable
	 * @param data  an array of comparables
	 * @return  the minimum element
	 */
	public static Comparable getMin(Comparable[] data) {
		Comparable min = data[0];
		for (Comparable val : data) {
			if (min.compareTo(val) > 0) {
				min = val;
			}
		}
		return min;
	}

	/**
	 * get the minimum integer
	 * @param data  an array of ints
	 * @return the minimum element
	 */
	public static int getMin(int[] data) {
		int min = data[0];
		for (int val : data) {
			if (min > val) {
				min = val;
			}
		}
		return min;
	}
	
	/**
	 * get the minimum long
	 * @param data  an array of longs
	 * @return the minimum element
	 */
	public static long getMin(long[] data) {
		long min = data[0];
		for (long val : data) {
			if (min > val) {
				min = val;
			}
		}
		return min;
	}

	/**
	 * get the minimum double
	 * @param data  an array of doubles
	 * @return the minimum element
	 */
	
	public static double getMin(double[] data) {
		double min = data[0];
		for (double val : data) {
			if (min > val) {
				min = val;
			}
		}
		return min;
	}
	
	/**
	 * sum an array of numeric objects; objects without longValue or intValue contribute their hash codes
	 * @param data array of objects
	 * @return the sum of data array
	 */
	public static double getSum(Object[] data) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// A null or empty array sums to 0.
		double total = 0;
		if (data == null) {
			return total;
		}
		if (data.length > 0) {
			// The element type is decided by the first element only. A later element of another
			// type throws ClassCastException, and a null element throws NullPointerException on
			// unboxing.
			Object first = data[0];
			if (first instanceof Double) {
				for (Object val: data) {
					total += (Double) val;
				}
			} else if (first instanceof Long) {
				for (Object val: data) {
					total += (Long) val;
				}
			} else if (first instanceof Float) {
				for (Object val: data) {
					total += (Float) val;
				}
			} else {
				try {
					// Any class with a public longValue, e.g. Integer or AtomicInteger through
					// Number, takes this path. Invoking the method on an element of an unrelated
					// class throws IllegalArgumentException.
					Method method = first.getClass().getMethod("longValue");
					for (Object val: data) {
						total +=  (Long)  method.invoke(val);
					}
				} catch (NoSuchMethodException e) {
					try {
						Method method = first.getClass().getMethod("intValue");
						for (Object val: data) {
							total += ((Integer) method.invoke(val)).doubleValue();
						}	
					} catch ( NoSuchMethodException | SecurityException e2) {
						// This is the last fallback: each element adds its hashCode, so for
						// example Strings sum their hash codes rather than any parsed value.
						for (Object val: data) { total += val.hashCode(); }
					}
				}
			}
		}
		return total;
	}
	/**
	 * sum integer array
	 * @param data array of integers
	 * @return the sum of data array
	 */
	public static int getSum(int[] data) {
		// int addition wraps silently on overflow.
		int total = 0;
		for (int val: data) {
			total += val;
		}
		return total;
	}

	/**
	 * sum long array
	 * @param data array of longs
	 * @return the sum of data array
	 */
	public static long getSum(long[] data) {
		long total = 0;
		for (long val: data) {
			total += val;
		}
		return total;
	}
	
	/**
	 * sum double array
	 * @param data array of doubles
	 * @return the sum of data array
	 */
	public static double getSum(double[] data) {
		double total = 0;
		for (double d : data) {
			total += d;
		}
		return total;
	}

	/**
	 * AtomicInteger has longValue, so this sums 1 + 7 through reflection and logs 8.0.
	 */
	public static void main(String[] args) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		String[] aaa = {"4", "2", "8", "1"};
		AtomicInteger[] ttt = {new AtomicInteger(1), new AtomicInteger(7)};
		BigDecimal total = BigDecimal.valueOf(1);
		AnalysisLogger.log(getSum(ttt) + "\n");
	}
	/**
	 * Returns a new array holding src from index shift onward, and src is left unchanged. Shift 0
	 * returns the same instance, a shift greater than the length returns null, and a shift equal
	 * to the length returns an empty array. Example: {a,b,c,d} with shift 1 gives {b,c,d}.
	 */
	public static Object[] shiftArrayInPlace(Object[] src, int shift) {
		if (src == null || shift == 0) {
			return src;
		}
		int dstLength = src.length - shift;
		if (dstLength < 0) {
			return null;
		}
		Object[] dst = new Object[dstLength];
		if (dstLength > 0) { System.arraycopy(src, shift, dst, 0, dstLength); }
		return dst;
	}
	
	/**
	 * Same contract as the Object[] overload.
	 */
	public static int[] shiftArrayInPlace(int[] src, int shift) {
		if (src == null || shift == 0) {
			return src;
		}
		int dstLength = src.length - shift;
		if (dstLength < 0) {
			return null;
		}
		int[] dst = new int[dstLength];
		if (dstLength > 0) { System.arraycopy(src, shift, dst, 0, dstLength); }
		return dst;
	}
	
	public static boolean[] shiftArrayInPlace(boolean[] src, int shift) {
		if (src == null || shift == 0) {
			return src;
		}
		int dstLength = src.length - shift;
		if (dstLength < 0) {
			return null;
		}
		boolean[] dst = new boolean[dstLength];
		if (dstLength > 0) { System.arraycopy(src, shift, dst, 0, dstLength); }
		return dst;
	}
	
	public static double[] shiftArrayInPlace(double[] src, int shift) {
		if (src == null || shift == 0) {
			return src;
		}
		int dstLength = src.length - shift;
		if (dstLength < 0) {
			return null;
		}
		double[] dst = new double[dstLength];
		if (dstLength > 0) { System.arraycopy(src, shift, dst, 0, dstLength); }
		return dst;
	}

	public static float[] shiftArrayInPlace(float[] src, int shift) {
		if (src == null || shift == 0) {
			return src;
		}
		int dstLength = src.length - shift;
		if (dstLength < 0) {
			return null;
		}
		float[] dst = new float[dstLength];
		if (dstLength > 0) { System.arraycopy(src, shift, dst, 0, dstLength); }
		return dst;
	}
	
	public static long[] shiftArrayInPlace(long[] src, int shift) {
		if (src == null || shift == 0) {
			return src;
		}
		int dstLength = src.length - shift;
		if (dstLength < 0) {
			return null;
		}
		long[] dst = new long[dstLength];
		if (dstLength > 0) { System.arraycopy(src, shift, dst, 0, dstLength); }
		return dst;
	}
	
	/**
	 * Synthesize a new array with one extra entry, with the provided value inserted at the offset position
	 * @param src
	 * @param pos
	 * @param value
	 * @return  the new array with additional entry at pos, or the original array if pos is out of range
	 */
	public static String[] pushIntoArray(String[] src, int pos, String value) {
		// A pos equal to src.length returns src unchanged, so this cannot append at the end.
		// Example: {a,b,c} with pos 1 and x gives {a,x,b,c}.
		if (src == null || pos >= src.length) {
			return src;
		}
		int dstLength = src.length + 1;
		String[] dst = new String[dstLength];
		System.arraycopy(src, 0, dst, 0, pos);
		dst[pos] = value;
		// The copy length works out to src.length - pos, the elements from pos onward.
		System.arraycopy(src, pos, dst, pos+1, dstLength-pos-1);
		return dst;
	}
}
