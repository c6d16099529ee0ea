/*
 * Works out, on its own thread, which candidate PK columns one FK column may reference, using the
 * shared Bloom filter in data.bf. It first scores the column's cached value counts against the
 * filter. If two or more PK bits pass the accuracy threshold, or the column is a date, it runs a
 * distinct-values query on an exclusive pooled connection and rebuilds the mask from the rows. If
 * the sampled query fails, it retries once without the sample clause. The constructor must run
 * before run(), which writes mask and hits into data.fk[fKId], flags the matched data.pk entries
 * and publishes the timings.
 */
package oracle.analysis.relational;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.BloomFilter;
import oracle.schema.analysis.util.JoinString;
import oracle.schema.analysis.util.Pair;
import oracle.schema.analysis.util.SQLOperations;

public class CheckFKColumnWithBloomFilter extends Thread {
	SchemaBrowseData data;
	int fKId;
	/**
	 * Bit set of candidate PKs, where bit i refers to data.pk[i]; it is filled through setBit by
	 * the two hit methods and stays null when no Bloom filter is present.
	 */
	long[] mask;
	String columnName;
	String tableName;
	BloomFilter bf;
	Exception ex;
	private double accuracy;
	private String pKString;
	private static int wordSizeBits = 64;
	long executeQueryExecutionTime = 0;
	long totalExecutionTime = 0;
	private int numOfQueries = 0;
	private String sampleTableExtensionString;


	public CheckFKColumnWithBloomFilter(SchemaBrowseData data, int fKId) {
		this(data, fKId, data.getAccuracy());
	}

	public CheckFKColumnWithBloomFilter(SchemaBrowseData data, int fKId, double accuracy) {
		this.data = data;
		this.fKId = fKId;
		tableName = data.fk[fKId].FKTableName;
		sampleTableExtensionString = data.createSampledStringIfNeeded(tableName);
		columnName = data.fk[fKId].FKColumnName;
		pKString = getPK(columnName + "." + tableName);
		bf = data.bf;
		this.accuracy = accuracy;
	}

	@Override
	public void run() {
		long tt = System.nanoTime();
		long[] hits = null;
		String query = "internal";
		Long rowCount = 0L;
		int bitCount = 0;

		Pair<Connection, Statement> p = null;
		// Date columns skip the cached-value check; setting bitCount to 2 below forces the
		// database query.
		if (!data.isColumnTypeDate(columnName, tableName)) {
			// init mask.
			if (bf != null)
				mask = new long[bf.bloomWords()];
			String[] names = data.columnNames.get(tableName);
			int cId = Arrays.asList(names).indexOf(columnName);

			// With snowflake analysis on and per-table value maps present, the counts come from
			// this table's map; otherwise they come from the fact column counts. Both are indexed
			// by cId, the column's position in the table's name list.
			if (data.getTableColumnsValues() != null
					&& data.analyzeSnowFlake) {
				HashMap<String, Integer>[] cols = data
						.getTableColumnsValues(tableName);
				if (cols != null) {
					hits = sampleNonAccurateMaMatch(cols[cId]);
				}
			} else
				hits = sampleNonAccurateMaMatch(data.factColumnsValues[cId]);

			long minHitCnt = 0;
			if (hits != null) {
				// The threshold is the reference slot times accuracy: 200 with accuracy 0.9 gives
				// 180, so only bits with at least 180 hits count.
				minHitCnt = (long) (hits[hits.length - 1] * accuracy);

				// check if there is a possible FK->PK path (i.e. bit set).
				for (int bit = 0; bit < hits.length - 1; bit++)
					if (hits[bit] >= minHitCnt)
						bitCount++;
			}
		} else // date columns always go to the database query.
			bitCount = 2;

		// Zero or one qualifying bit keeps the mask built from cached counts; more bits mean the
		// cache cannot single out a PK, so the mask is reset and rebuilt from the column's
		// distinct values.
		if (bitCount > 1) {
			if (bf != null)
				mask = new long[bf.bloomWords()];
			try {
				p = data.getExclusiveRollingConnection();
				Statement stmt = p.getValue();

				sampleTableExtensionString = data.createSampledStringIfNeeded(tableName);
				query = genSampleQuery(stmt);

				synchronized (data.rowCounts) {
					rowCount = data.rowCounts.get(tableName);
					if (rowCount == null)
						rowCount = 0L;
				}
				// A count of 0 also covers tables missing from rowCounts.
				if (rowCount == 0 || rowCount > 16384)
					try {
						stmt.setFetchSize(8192); // optimized fetch size.
					} catch (SQLException e) {
						AnalysisLogger.logError(e.getMessage());
					}
				long st = System.nanoTime();

				try (ResultSet rset = stmt.executeQuery(query)) {
					executeQueryExecutionTime += System.nanoTime() - st;
					numOfQueries++;
					hits = calculateNonAccurateMask(rset);
				} catch (SQLException e) {
					AnalysisLogger.log("fail over to full query distinct "
							+ columnName + "." + tableName);
					// Drops everything from the last " sample " onward, giving a distinct query
					// over the whole table; its timing still starts at st, so the failed attempt
					// is included.
					int loc = query.toLowerCase().lastIndexOf(" sample ");
					if (loc > 0)
						query = query.substring(0, loc);
					try (ResultSet rset2 = stmt.executeQuery(query)) {
						executeQueryExecutionTime += System.nanoTime() - st;
						numOfQueries++;
						hits = calculateNonAccurateMask(rset2);
					} catch (Exception e2) {
						data.failedDQueryCount.incrementAndGet();

						AnalysisLogger.log(tableName + "." + columnName
								+ " -->: " + e.getMessage());
						ex = e2;
					}

				} catch (Exception e) {
					data.failedDQueryCount.incrementAndGet();

					AnalysisLogger.log(tableName + "." + columnName + " -->: "
							+ e.getMessage());
					ex = e;
				}

			} finally {
				data.returnExclusiveConnection(p);
			}
		}
		// Each set bit whose data.pk slot is non-null flags that PK as reached by the filter.
		if (mask != null && Arrays.stream(mask).anyMatch(w -> w != 0)) {
			printFK2PKSelection(tableName + "." + columnName + " -->: ", mask,
					data);
			for (int bit = 0; bit < mask.length * wordSizeBits; bit++)
				if (isBitSet(mask, bit) && data.pk[bit] != null)
					data.pk[bit].idByBloom = true;
		}
		// The FK is marked and its results stored even when nothing matched or the query failed,
		// so mask may be all zero or null.
		data.fk[fKId].idByBloom = true;
		data.fk[fKId].FKMasks = mask;
		data.fk[fKId].hits = hits;
		if (mask != null)
			data.fk[fKId].setAlternateList(data);
		totalExecutionTime += System.nanoTime() - tt;
		synchronized (data.timings.totalCheckFKColumnWithBloomFilter) {
			data.timings.totalCheckFKColumnWithBloomFilter = totalExecutionTime;
		}
		synchronized (data.timings.queryCheckFKColumnWithBloomFilter) {
			data.timings.queryCheckFKColumnWithBloomFilter = executeQueryExecutionTime;
		}
		AnalysisLogger.log("CheckFKColumnWithBloomFilter(" + numOfQueries + ")-> Total exec: "
				+ totalExecutionTime / 1000000 + " [ms],query exec: "
				+ executeQueryExecutionTime / 1000000 + " [ms], (" + query +")");
	}

	private String genSampleQuery(Statement stmt) {
		String query;
		if (data.isColumnTypeDate(columnName, tableName)) {
			query = "select distinct(TO_CHAR("
					+ SQLOperations.addDoubleQuoteForOracle(columnName)
					+ ")) from " + sampleTableExtensionString;
		} else
			query = "select distinct("
					+ SQLOperations.addDoubleQuoteForOracle(columnName)
					+ ") from " + sampleTableExtensionString;
		return query;
	}

	/**
	 * Logs the first mask word in hex, "..." when more words follow, then table.column of every PK
	 * whose bit is set.
	 */
	public static void printFK2PKSelection(String st, long[] mask,
			SchemaBrowseData data) {
		if (mask == null) {
			AnalysisLogger.log(st + " no match");
			return;
		}
		String n = "";
		String comma = "";
		for (int bit = 0; bit < mask.length * wordSizeBits; bit++)
			if (isBitSet(mask, bit) && data.pk[bit] != null) {
				n += comma + data.pk[bit].PKTableName + "."
						+ data.pk[bit].PKColumnName;
				comma = ",";
			}
		AnalysisLogger.log(st + String.format("%x", mask[0])
				+ (mask.length > 1 ? "... " : " ") + n);
	}

	/**
	 * Feeds each non-empty cached value with its count to the filter, summing per-bit hits in an
	 * array with one extra reference slot at the end. Unlike the query path, the threshold here
	 * may be 0, and then every bit is set.
	 */
	private long[] sampleNonAccurateMaMatch(
			HashMap<String, Integer> factColumnValues) {
		long[] hits = null;
		if (bf != null) {
			hits = new long[bf.getMaxBits() + 1];
			for (String member : factColumnValues.keySet()) {
				if (member == null || member.isEmpty())
					continue;
				int cnt = factColumnValues.get(member);
				hits = bf.matchMemberHits(member, hits, cnt);
			}
			long minHitCnt = (long) (hits[hits.length - 1] * accuracy);
			// check if there is a possible FK=>PK path ( i.e. bit set).
			for (int bit = 0; bit < hits.length - 1; bit++)
				if (hits[bit] >= minHitCnt)
					mask = setBit(mask, bit);
		}
		return hits;
	}

	private long[] calculateNonAccurateMask(final ResultSet rset)
			throws SQLException {
		long[] hits = null;
		if (bf != null) {
			hits = new long[bf.getMaxBits() + 1];
			while (rset.next()) {
				String member = rset.getString(1);
				if (member == null || member.isEmpty())
					continue;
				hits = bf.matchMemberHits(member, hits);
			}
			// The floor of 1 keeps bits with no hits out of the mask: reference 1 with accuracy
			// 0.5 gives 0, raised to 1.
			long minHitCnt = Long.max((long) (hits[hits.length - 1] * accuracy), 1L);
			// check if there is a possible FK=>PK path ( i.e. bit set).
			for (int bit = 0; bit < hits.length - 1; bit++)
				if (hits[bit] >= minHitCnt)
					mask = setBit(mask, bit);
		}
		return hits;
	}

	/**
	 * Starts every word at maskVal, then narrows the mask with each returned value, logging and
	 * returning early once no bit survives.
	 */
	private void calculateAccurateMatch(final long maskVal, final ResultSet rset)
			throws SQLException {
		int i = 0;
		if (mask == null || bf == null)
			return;
		// For getMaxBits 100 the last word keeps 100 % 64 = 36 low bits (shift 28); for a multiple
		// of 64 the shift is 64, which Java reduces to 0, so the whole word stays.
		for (i = 0; i < mask.length - 1; i++)
			mask[i] = maskVal;
		// Trim last bits, due to mask size
		mask[mask.length - 1] = maskVal
				>>> (wordSizeBits - bf.getMaxBits() % wordSizeBits);
		while (rset.next()) {
			String member = rset.getString(1);
			if (member == null || member.isEmpty())
				continue;
			mask = bf.matchMember(member, mask);
			for (i = 0; i < mask.length; i++)
				if (mask[i] != 0)
					break;
			if (i >= mask.length) {
				AnalysisLogger.log(columnName + "." + tableName
						+ " - no match");
				return;
			}
		}
	}

	/**
	 * Returns null when no constraint string's first table-column part equals the given key.
	 */
	private String getPK(String fKString) {
		for (String join : data.constrainsList) {
			String fKJoin = JoinString.getTableColumn1(join);
			if (fKJoin.equals(fKString))
				return JoinString.getTableColumn2(fKJoin);
		}
		return null;
	}


	private long[] setBit(long[] mask2, int bit) {
		return bf.markBit(mask2, bit);
	}

	/**
	 * Bit 70 reads word 1, bit 6.
	 */
	private static boolean isBitSet(long[] mask, int bit) {
		int word = bit / wordSizeBits;
		long w = mask[word];
		bit = bit % wordSizeBits;
		return (w & (1L << bit)) != 0;
	}
}
