/*
 * Buffers connection open, connection close and request events as LogEntry objects in a concurrent
 * queue, then writes each one as a single-line JSON object to a dedicated logger. Producers call
 * open, close, or startRequest followed by endRequest, and each of these enqueues an entry. One
 * writer thread drains the queue through writeLog; this is required because entryToString reuses a
 * single CharArrayWriter. The logger does not forward to parent handlers, so lines reach only
 * handlers attached to it directly, such as the rotating file handler that addFileHandler
 * installs.
 */
package oracle.ml.jetty;

import jakarta.json.Json;
import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonGeneratorFactory;
import jakarta.json.stream.JsonParser;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ml.MongoAccessLog;
import oracle.ml.MongoConnectionManager;
import oracle.ml.MongoContext;
import oracle.ml.MongoOp;
import oracle.ml.MongoServer;
import oracle.ml.MongoStats;

/**
 * 
 * An access log that appends log entries to an in-memory queue and writes them out
 * as JSON lines when writeLog is called.
 * 
 * This class is NOT thread-safe for writing and should only be called from a single thread.
 *
 */
public class MongoAsyncAccessLog implements MongoAccessLog {
	
	/**
	 * Measured in milliseconds and read once from the system property named after this class plus
	 * ".purge"; the default is 120000, which is two minutes.
	 */
	private static final long PURGE_LIMIT = Long.getLong(MongoAsyncAccessLog.class.getName() + ".purge", TimeUnit.MINUTES.toMillis(2));
	
    private static final Logger SERVER_LOG = Logger.getLogger(MongoAccessLog.class.getName());
	private static final Logger ACCESS_LOG = Logger.getLogger(MongoAsyncAccessLog.class.getName());

	static {
		// Keeps access lines out of the server's console and root handlers.
		ACCESS_LOG.setUseParentHandlers(false);
	}
	
	/**
	 * Timestamp and thread name are captured when the entry is built on the producing thread, not
	 * when writeLog later serialises it.
	 */
	private static abstract class LogEntry {
		public LogEntry(String host, String client, String clientPort) {
			this.ts = Instant.now();
			this.thread = Thread.currentThread().getName();
			this.host = host;
			this.clientport = clientPort;
			this.client = client;
		}
		
		/**
		 * The client field is always written, as "" when null, while host and port are simply
		 * omitted when null; the subclass fields go in before the object is closed.
		 */
		public void flush(JsonGenerator out) {
			out.writeStartObject();
			out.writeKey("ts");
			out.write(ts.toString());
			if (host != null) {
				out.writeKey("h");
				out.write(host);
			}	
			out.writeKey("client");
			out.write(client == null ? "" : client);
			if (clientport != null) {
				out.writeKey("port");
				out.write(clientport);
			}
			out.writeKey("thread");
			out.write(thread);
			doFlush(out);
			out.writeEnd();
		}
		
		abstract void doFlush(JsonGenerator out);
		Instant ts;
		String host;
		String client;
		String clientport;
		String thread;
	}
	
	private static class OpenEntry extends LogEntry {
		public OpenEntry(String host, int lbport, String client, String clientPort, String host2) {
			super(host, client, clientPort);
			this.lbport = lbport;
			this.host2 = host2;
		}

		@Override
		void doFlush(JsonGenerator out) {
			out.writeKey("con");
			out.write("OPEN");
			// A port of zero or below means none and is left out.
			if (lbport > 0) {
				out.writeKey("lbport");
				out.write(lbport);
			}
			if (host2 != null) {
				out.writeKey("host2");
				out.write(host2);
			}
		}
		int lbport;
		String host2;
	}
	
	private static class CloseEntry extends LogEntry {

		public CloseEntry(String host, String client, String portNumber, String host2, CloseReason reason, String msg) {
			super(host, client, portNumber);
			this.reason = reason;
			this.msg = msg;
			this.host2 = host2;
		}

		@Override
		void doFlush(JsonGenerator out) {
			out.writeKey("con");
			out.write("CLOSE");
			if (reason != null) {
				out.writeKey("reason");
				out.write(reason.toString());
			}
			if (msg != null) {
				out.writeKey("msg");
				out.write(msg);
			}
			if (host2 != null) {
				out.writeKey("host2");
				out.write(host2);
			}
		}

		CloseReason reason;
		String msg;
		String host2;
	}
	
	/**
	 * Declared as an inner class so endRequest can enqueue into the enclosing logBuffer. The
	 * entries list is flat: a key followed by its value, except END_OBJECT, which stands alone.
	 * For example, writeBeginObject("a"), write("b", 1) and writeEndObject() store ["a",
	 * START_OBJECT, "b", 1L, END_OBJECT], which is written as "a":{"b":1}.
	 */
	public class RequestEntry extends LogEntry implements RequestLog {

		public RequestEntry(String host, String client, String port,  String cmdName, int id, int received) {
			super(host, client, port);
			this.cmdName = cmdName;
			this.entries = new ArrayList<>(8);
			this.received = received;
			this.id = id;
		}

		@Override
		void doFlush(JsonGenerator out) {
			out.write("cmd", cmdName);
			out.write("id", id);
			for (int i = 0; i < entries.size(); i++) {
				Object entry = entries.get(i);
				if (entry == JsonParser.Event.END_OBJECT) {
					out.writeEnd();
					continue;
				}
				// Entries are stored as key/value pairs
				String key = entry.toString();
				// Consumes the value slot, so the loop advances two places per pair and one place
				// per END_OBJECT marker.
				Object value = entries.get(++i);
				out.writeKey(key);
				writeValue(out, value);
			}
			out.write("received", received);
			out.write("sent", sent);
			out.write("elapsed", elapsed);
		}

		/**
		 * Only Boolean and Long are written as JSON literals. Object arrays recurse into a JSON
		 * array, and START_OBJECT opens an object whose members follow in the list. Every other
		 * value, including null, is written as the string from String.valueOf, so a null becomes
		 * the string "null".
		 */
		private void writeValue (JsonGenerator out, Object value) {
			if (value instanceof Boolean)
				out.write(((Boolean) value).booleanValue());
			else if (value instanceof Long)
				out.write(((Long) value).longValue());
			else if (value instanceof Object[]) {
				out.writeStartArray();
				for (Object o : (Object[]) value) {
					writeValue(out, o);
				}
				out.writeEnd();
			} else if (value == JsonParser.Event.START_OBJECT)
				out.writeStartObject();
			else
				out.write(String.valueOf(value));
		}

		/**
		 * Elapsed time is the stats stop time minus the start time, and sent stays 0 when result
		 * is null. A request is enqueued only here, so one that never ends is never logged.
		 */
		public void endRequest(MongoContext ctx, MongoOp result) {
			MongoStats stats = ctx.getStats();
			this.elapsed = stats.getLastRequestStopTime() - stats.getLastRequestTime();
			if (result != null)
				sent = result.size();
			logBuffer.add(this);
		}

		@Override
		public void write(String key, String value) {
			entries.add(key);
			entries.add(value);
		}

		public void write(String key, long value) {
			entries.add(key);
			entries.add(Long.valueOf(value));
		}

		@Override
		public void write(String key, boolean value) {
			entries.add(key);
			entries.add(Boolean.valueOf(value));
		}

		public void writeBeginObject(String key) {
			entries.add(key);
			entries.add(JsonParser.Event.START_OBJECT);
		}

		public void writeEndObject() {
			entries.add(JsonParser.Event.END_OBJECT);
		}
		
		public void writeArray(String key, Object[] values) {
			entries.add(key);
			entries.add(values);
		}

		List<Object> entries;
		String cmdName;
		int id;
		int received;
		int sent;
		long elapsed;
	};
	

	public MongoAsyncAccessLog() {
		// A null config gives default settings without pretty printing, so each entry stays on one
		// line.
		this.generatorFactory  = Json.createGeneratorFactory(null);
		this.logBuffer = new ConcurrentLinkedQueue<>();
	}


	public void open (String host, int lbport, String client, String clientPort, String host2) {
		logBuffer.add(new OpenEntry(host, lbport, client, clientPort, host2));
	}
	
	public void close (String host, String client, String portNumber, String host2, CloseReason reason, String msg) {
		logBuffer.add(new CloseEntry(host, client, portNumber, host2, reason, msg));
	}
	
	public RequestLog startRequest(MongoContext ctx, String cmdName, int size) {
		String client = ctx.getClientAddress();
		String port = ctx.getPortNumber();
		MongoConnectionManager mgr = ctx.getConnectionManager();
		// Without a connection manager the host is null, and the "h" field is then omitted.
		String host = mgr == null ? null : mgr.getHost();
		return new RequestEntry(host, client, port, cmdName, ctx.getRequestId(), size);
	}
	
	public boolean isEmpty() {
		return logBuffer.isEmpty();
	}
	
	public int getSize() {
		return logBuffer.size();
	}

	/**
	 * Returns true when at least one entry was taken from the queue. If the logger would drop INFO
	 * records, the buffered entries are discarded instead.
	 */
	public boolean writeLog() {
		try {
			if (!ACCESS_LOG.isLoggable(Level.INFO)) {
				logBuffer.clear();
				return false;
			}
			int ct = 0;
			long start = System.currentTimeMillis();
			while(!logBuffer.isEmpty()) {
				LogEntry entry = logBuffer.poll();
				try {
					ACCESS_LOG.info(entryToString(entry));
				} catch (Exception e) {
					SERVER_LOG.severe("Conversion of log entry failed. " + MongoServer.renderException(e));
				}
				// The clock is checked only when ct was 0, 1000, 2000 and so on. Once the run
				// exceeds PURGE_LIMIT, the rest of the queue is dropped, which ends the loop.
				if (ct++ % 1000 == 0 && System.currentTimeMillis() - start > PURGE_LIMIT) {
					logBuffer.clear();
					SERVER_LOG.severe("Access log cleared after exceeding purge limit of " + PURGE_LIMIT);
				}
			}
			return ct > 0;
		} catch (Throwable t) {
		    SERVER_LOG.severe(MongoServer.renderException(t));
		    return false;
		}
	}
	
	private String entryToString(LogEntry entry) {
		// Clears the shared buffer left by the previous entry.
		writer.reset();
		JsonGenerator gen = generatorFactory.createGenerator(writer);
		entry.flush(gen);
		// Closing the generator also closes the CharArrayWriter, which has no effect, so the
		// writer can be reused.
		gen.close();
		// Supplies the line break that MongoAccessLogFileHandler's formatter does not add.
		writer.append('\n');
		return writer.toString();
	}
	
    private CharArrayWriter writer = new CharArrayWriter();
	private ConcurrentLinkedQueue<LogEntry> logBuffer;
	private JsonGeneratorFactory generatorFactory;
	
	/**
	 * Does nothing for a null or empty file and rejects relative paths. The path is rebuilt as
	 * "/"-joined name elements with each "%" doubled, because FileHandler treats "%" as a pattern
	 * escape; for example, /var/log/a%b.log becomes /var/log/a%%b.log. The limit and count set
	 * rotation. Setting INFO ensures writeLog does not discard entries.
	 */
	public static void addFileHandler (String file, int limit, int count) throws SecurityException, IOException {
		if (file == null || file.isEmpty())
			return;
		
		Path path = Paths.get(file);
		if (!path.isAbsolute())
			throw new IllegalArgumentException("Path is not absolute");

		StringBuilder pattern = new StringBuilder();
		path.forEach(step -> pattern.append("/").append(step.toString().replace("%", "%%")));
		ACCESS_LOG.addHandler(new MongoAccessLogFileHandler(pattern.toString(), limit, count));
		ACCESS_LOG.setLevel(Level.INFO);
	}
}
