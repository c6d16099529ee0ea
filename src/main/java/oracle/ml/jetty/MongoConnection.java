/*
 * Reads MongoDB wire-protocol messages from a Jetty endpoint, reassembles each one in a pooled
 * little-endian input buffer using its 4-byte length prefix, decodes it into a MongoOp and runs it
 * through a per-tenant MongoContext. The reply is serialized into a pooled output buffer and
 * written with this connection as the completion callback. The tenant is picked from the SNI host
 * name once the TLS handshake succeeds, and initTenant may mark the connection as rate limited. A
 * rate-limited connection answers its next request with an error and then shuts down output. Close
 * reasons are gathered on the way and reported to the access log in onClose. An active counter,
 * together with a held input buffer, tells the shutdown logic whether work is still pending.
 */
package oracle.ml.jetty;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.ml.MongoAccessLog;
import oracle.ml.MongoConnectionManager;
import oracle.ml.MongoContext;
import oracle.ml.MongoMessage;
import oracle.ml.MongoOp;
import oracle.ml.MongoOpFactory;
import oracle.ml.MongoServer;
import oracle.ml.MongoSharedServices;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoStats;
import oracle.ml.RateMonitor;

import org.eclipse.jetty.io.AbstractConnection;
import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.RetainableByteBuffer;
import org.eclipse.jetty.io.ssl.SslConnection;
import org.eclipse.jetty.io.ssl.SslHandshakeListener;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ProxyConnectionFactory;
import org.eclipse.jetty.util.BufferUtil;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.thread.Invocable;

/**
 * A MongoDB Connection handler that acts on buffers exposed from an EndPoint connection accessor.
 * Reassembles incoming messages into MongoOp objects and writes the replies.
 */
public class MongoConnection extends AbstractConnection implements Callback, Connection.UpgradeTo, SslHandshakeListener {
    /**
     * Idle timeout applied to a rate limited connection before it is closed (milliseconds).
     */
    protected static final long PARTIAL_CLOSE_IDLE_TIMEOUT = Long.getLong("oracle.ml.jetty.PARTIAL_CLOSE_IDLE_TIMEOUT", 5000L);
    protected static final Logger LOG = Logger.getLogger(MongoConnection.class.getName());
    // Extra log that contains command logging, written at level FINE
    protected static final Logger WIRE_LOG = Logger.getLogger("oracle.ml.wire");
    /**
     * Shared factory that logCommand uses to build one XML writer per logged command.
     */
    private static final XMLOutputFactory WIRE_LOG_FACTORY = XMLOutputFactory.newFactory();
    /**
     * Each thread gets its own MongoOpFactory, so connections decoding on different threads never
     * share an instance.
     */
    private static ThreadLocal<MongoOpFactory> OP_FACTORY = new ThreadLocal<MongoOpFactory>() {
        @Override
        protected MongoOpFactory initialValue() {
            return new MongoOpFactory();
        }
    };
    private final ByteBufferPool bufferPool; // buffer pool, for reassembling messages
    private final MongoConnectionFactory factory; // Points to data Source and tenant info
    /**
     * Per-connection counters seeded with the creation time; handed to the MongoContext and
     * updated here for bytes received, requests and responses.
     */
    private final MongoStats stats;
    private MongoSharedServices tenant; // Tenant information, null if not set yet
    private MongoContext mctx; // Db Context, null if not set yet
    /**
     * Holds the serialized reply while a write is in flight; released in succeeded or failed, and
     * null between writes.
     */
    private RetainableByteBuffer outputBuffer = null;
    /**
     * Null when no received bytes are held; isActive counts a non-null buffer as pending work.
     */
    private volatile RetainableByteBuffer inputBuffer = null; // incoming data buffer
    /**
     * -1 means the length prefix of the next message has not been read yet; otherwise it is the
     * full size of the message being reassembled, including its 4 length bytes.
     */
    private int messageLength; // message length, for reassembly
    /**
     * A non-null value also makes process refuse to execute further commands.
     */
    private volatile MongoAccessLog.CloseReason closeReason = null;
    private volatile String closeMsg = null;
    /**
     * Number of ops that are executing or whose reply write has not completed; changed only
     * through the synchronized setters.
     */
    private volatile long active;

    /**
     * Instantiates a new Mongo connection for Jetty. Generally done by the container.
     *
     * @param con       Server connector
     * @param endp      Source endPoint object, where the connection came from
     * @param executor  a thread pool executor.
     * @param factory   Interface through which Data source for Tenant metadata is accessed.
     */
    public MongoConnection(Connector con, EndPoint endp, Executor executor, MongoConnectionFactory factory) {
        super(endp, executor);
        bufferPool = con.getByteBufferPool();
        // No header has been read yet.
        messageLength = -1;
        active = 0L;
        this.factory = factory;
        stats = new MongoStats(getCreatedTimeStamp());
    }

    /**
     * Must run at most once, because a second call throws. With null services the connection is
     * closed as HOST_NOT_FOUND and the host is kept as the close message. Otherwise it builds the
     * context, registers with the rate monitor and opens the access-log entry.
     */
    public void initTenant(MongoSharedServices services, String host, int loadBalancerPort) {
        if (tenant != null) {
            throw new IllegalStateException("Can not initialize tenant twice");
        }
        tenant = services;
        if (services == null) {
            //Can't have a db context
            setCloseReason(MongoAccessLog.CloseReason.HOST_NOT_FOUND);
            closeMsg = host;
            close();
            return;
        }

        RateMonitor rateMonitor = services.getRateMonitor();
        MongoConnectionManager manager = services.getConnectionManager();

        InetSocketAddress addr = (InetSocketAddress) getEndPoint().getRemoteSocketAddress();
        mctx = new MongoContext(services, this.stats);
        mctx.setClientInfo(addr.getHostString(), addr.getPort(), loadBalancerPort);
        // connect returns the current rate; onClose balances it with disconnect.
        long rate = rateMonitor.connect();
        long connections = rateMonitor.getConnections();
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("New connection: rate is " + rate + " with total connections " + connections);
        }

        // Rate limit when the total connection count or the connection rate is exceeded
        if (connections > manager.getMaxTCPConnections()) {
            // Nothing is closed yet: process later sends an error reply. The total check comes
            // first, so when both limits are exceeded the reason is TOTAL_EXCEEDED.
            setRateLimited(MongoAccessLog.CloseReason.TOTAL_EXCEEDED);
        } else if (rate > manager.getMaxTCPConnectionRate()) {
            setRateLimited(MongoAccessLog.CloseReason.RATE_EXCEEDED);
        }
        factory.getAccessLog().open(
                host,
                loadBalancerPort,
                getRemoteAddress(getEndPoint()),
                getRemotePort(getEndPoint()),
                (String) MongoConnectionFactory.ConnectionAttribute.AUTHORITY2.get(getEndPoint()));

    }

    /**
     * The short idle timeout (PARTIAL_CLOSE_IDLE_TIMEOUT, 5000 ms by default) lets idle expiry
     * close the connection. The IDLE reason set there does not replace this one.
     */
    private void setRateLimited(MongoAccessLog.CloseReason reason) {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Rate limiting connection " + reason);
        }
        setCloseReason(reason);
        getEndPoint().setIdleTimeout(PARTIAL_CLOSE_IDLE_TIMEOUT);
    }

    /**
     * The first reason wins. For example, RATE_EXCEEDED followed by an IDLE expiry is still logged
     * as RATE_EXCEEDED.
     */
    private void setCloseReason(MongoAccessLog.CloseReason reason) {
        if (closeReason == null) {
            closeReason = reason;
        }
    }

    @Override
    public void handshakeSucceeded(SslHandshakeListener.Event event) {
        // Null when the client sent no host_name entry.
        String host = getSniName(event.getSSLEngine());

        if ( LOG.isLoggable(Level.FINEST )) {
            LOG.finest("Using SNI host " + host + " for connection " + getRemoteAddress(getEndPoint()));
        }

        MongoSharedServices services = factory.getTenants().getMongoTenant(host);
        // Get the local port for proxy
        EndPoint endPoint = getEndPoint();
        // Unwrap the SSL endpoint to reach the underlying endpoint
        if (endPoint instanceof SslConnection.SslEndPoint) {
            // Proxy detection has to look at the endpoint under the TLS layer.
            endPoint = ((SslConnection.SslEndPoint) endPoint).getSslConnection().getEndPoint();
        }

        // -1 when the connection is not proxied
        int port = -1;
        // Only add proxied port
        if (endPoint instanceof ProxyConnectionFactory.ProxyEndPoint) {
            // For a proxied connection, the local port of the proxy endpoint is passed on as the
            // load-balancer port.
            port = ((InetSocketAddress) endPoint.getLocalSocketAddress()).getPort();
        }
        initTenant(services, host, port);
    }


    /**
     * Returns the first host_name entry decoded as ASCII, or null when the session is not an
     * ExtendedSSLSession, no names were requested, or none has type host_name.
     */
    public static String getSniName(SSLEngine engine) {
        final SSLSession session = engine.getSession();
        // Will always return null for a server using plain text
        if (!(session instanceof ExtendedSSLSession)) return null;
        // Look for the first SNIServerName of type host_name
        final List<SNIServerName> names = ((ExtendedSSLSession) session).getRequestedServerNames();
        if (names != null && names.size() != 0) {
            SNIServerName result = null;
            for (SNIServerName sni : names) {
                // Type 0 is host_name in the TLS SNI extension.
                if (sni.getType() == 0) {
                    result = sni;
                    // There can be only one of type
                    break;
                }
            }
            return result == null ? null : new String(result.getEncoded(), StandardCharsets.US_ASCII);
        }
        return null;
    }

    /**
     * Only records the failure, assigning directly so that any earlier reason is overwritten; it
     * does not close the connection here.
     */
    @Override
    public void handshakeFailed(SslHandshakeListener.Event event, Throwable failure) {
        if ( LOG.isLoggable(Level.FINE )) {
            LOG.fine("TLS handshake failed ");
            LOG.fine(MongoServer.renderException(failure));
        }
        closeReason = MongoAccessLog.CloseReason.FAILURE;
        closeMsg = "TLS handshake failed : " + failure.getMessage();
    }

    @Override
    public void onOpen() {
        super.onOpen();
        // Registers read interest so onFillable runs when bytes arrive.
        fillInterested();
    }

    /**
     * Frees the context and the rate-monitor slot before writing the access-log close record.
     */
    @Override
    public void onClose(Throwable cause) {
        if (mctx != null) {
            mctx.close();
        }
        String host = null;
        if (tenant != null) {
            // Balances rateMonitor.connect. tenant is non-null only when initTenant received
            // services.
            tenant.getRateMonitor().disconnect();
            host = tenant.getConnectionManager().getHost();
        }
        // A cause counts as FAILURE only when no earlier reason was recorded.
        if ((cause != null) && (closeReason == null)) {
            closeReason = MongoAccessLog.CloseReason.FAILURE;
            closeMsg = cause.getMessage();
        }
        factory.getAccessLog().close(
                host,
                getRemoteAddress(getEndPoint()),
                getRemotePort(getEndPoint()),
                (String) MongoConnectionFactory.ConnectionAttribute.AUTHORITY2.get(getEndPoint()),
                closeReason,
                closeMsg);
        super.onClose(cause);
    }

    /**
     * True while a partly received message is buffered or an op has not finished; succeeded uses
     * this to decide whether shutdown can go on.
     */
    public synchronized boolean isActive() {
        return inputBuffer != null || active > 0L;
    }

    public synchronized void setActive() {
        active += 1L;
    }

    public synchronized void setInactive() {
        active -= 1L;
    }

    /**
     * Records the reason; returning true lets the timeout close the connection.
     */
    @Override
    protected boolean onReadTimeout(TimeoutException timeout)  {
        setCloseReason(MongoAccessLog.CloseReason.READ_TIMEOUT);
        return true;
    }

    /**
     * Same as the read timeout, but with reason IDLE.
     */
    @Override
    public boolean onIdleExpired(TimeoutException timeout) {
        setCloseReason(MongoAccessLog.CloseReason.IDLE);
        return true;
    }

    @Override
    public void onUpgradeTo(ByteBuffer buffer) {
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("Upgrading to MongoConnection" + buffer);
        }

        // Bytes already read by the previous connection are copied into a buffer at least as large
        // as they are, so the next onFillable continues from them.
        inputBuffer = newBuffer(Math.max(getInputBufferSize(), buffer.remaining()));
        BufferUtil.append(inputBuffer(), buffer);
    }

    /**
     * Dereferences the field directly, so callers must know inputBuffer is non-null.
     */
    private ByteBuffer inputBuffer() {
        return inputBuffer.getByteBuffer();
    }

    /**
     * Loops while the endpoint is open. Each fill appends to the input buffer and processBuffer
     * decodes every complete message. The loop exits on end of input, on a failure that closes the
     * connection, or when no bytes are available, in which case read interest is registered again.
     */
    @Override
    public void onFillable() {
        EndPoint endPoint = getEndPoint();
        while (endPoint.isOpen()) {
            if (inputBuffer == null) {
                // processBuffer may have released the buffer after consuming everything.
                inputBuffer = newBuffer(getInputBufferSize());
            }
            int n;
            try {
                n = endPoint.fill(inputBuffer());

                // The peer closed its input: drop any partial message and half-close output.
                if (n < 0) {
                    releaseInputBuffer();
                    getEndPoint().shutdownOutput();
                    setCloseReason(MongoAccessLog.CloseReason.INPUT_SHUTDOWN);
                    return;
                }
                stats.bytesReceived(n);
                processBuffer();
            } catch (Throwable e) {
                // Any failure, including a decode error thrown by processBuffer, closes the
                // connection with reason FAILURE.
                closeMsg = exceptionToCloseMessage(e);
                setCloseReason(MongoAccessLog.CloseReason.FAILURE);
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Read failure: " + endPoint + "\n" + MongoServer.renderException(e));
                }
                close();
                return;
            }

            if (n == 0) {
                if (inputBuffer != null)  {
                    // An empty buffer goes back to the pool while waiting; a buffer holding a
                    // partial message is kept.
                    if (inputBuffer.remaining() == 0) {
                        releaseInputBuffer();
                    }
                }
                fillInterested();
                return;
            }
        }
    }

    private String exceptionToCloseMessage(Throwable e) {
        return e.getClass().getName() + " : " + e.getMessage();
    }

    /**
     * Expects the buffer in flush mode, with data running from index 0 to the limit. Decodes whole
     * messages one after another, grows the buffer when a message is larger than its capacity, and
     * returns when more data is needed or process asks to stop.
     */
    private void processBuffer() throws IOException {
        while (inputBuffer != null) {
            if (messageLength == -1) {
                /* Take a peek at the buffer and see if we have the length */
                if (inputBuffer().limit() <= 4) {
                    // Waits until more than the 4 length bytes are present.
                    return;
                }
                // Read little-endian, so the bytes 10 00 00 00 give 16.
                messageLength = inputBuffer().getInt(0);
                // The length includes its own 4 bytes, so a value below 4 cannot be valid.
                if (messageLength < 4) {
                    throw new IOException("Message size of " + messageLength + " is invalid.");
                }

                // A limit of 0 or less turns this check off.
                long opLimit = factory.getConfiguration().getOpLimit();
                if (opLimit > 0L && messageLength > opLimit) {
                    throw new IOException("Message size of " + messageLength + " exceeds maximum length.");
                }
            }

            // Worked case: with capacity 8192, messageLength 20000 and 8192 bytes held, a new
            // buffer is acquired, the 8192 bytes are copied, and the limit is set back to 8192.
            if (messageLength > inputBuffer.capacity()) {
                // We are going to need a bigger buffer
                RetainableByteBuffer oldBuffer = inputBuffer;
                inputBuffer = newBuffer(messageLength);
                // Opens a window of messageLength bytes as the target for the copy.
                inputBuffer().limit(messageLength);
                inputBuffer().position(0);
                BufferUtil.put(oldBuffer.getByteBuffer(), inputBuffer());
                inputBuffer().position(0);
                // After the put, the old buffer's position equals the number of bytes copied,
                // which becomes the new data end.
                inputBuffer().limit(oldBuffer.getByteBuffer().position());
                releaseBuffer(oldBuffer);
            }

            if (messageLength > inputBuffer().limit()) {
                /* We are still waiting for more data. wait for next fill */
                return;
            }

            // Saves the end of buffered data so bytes belonging to following messages are kept,
            // then limits decoding to this message after its length prefix.
            int size = inputBuffer().limit();
            inputBuffer().limit(messageLength);
            inputBuffer().position(4);

            MongoOp op;
            try {
                // Relies on readOperation leaving the position just after the bytes it consumed.
                op = OP_FACTORY.get().readOperation(inputBuffer());
            } catch (RuntimeException e) {
                // The bad message is logged only when the context's protocolViolation returns
                // true; the exception is still rethrown and ends in close.
                if (mctx != null && mctx.protocolViolation()) {
                    logBadOp(e);
                }
                throw e;
            }

            inputBuffer().limit(size); // reset limit

            /* Test to see if we are all done with buffer */
            if (inputBuffer().limit() == inputBuffer().position()) {
                releaseInputBuffer();
            } else {
                BufferUtil.compact(inputBuffer());
            }

            stats.request(messageLength);
            // Resets the state so the next iteration reads a fresh header.
            messageLength = -1;

            /* Process the SODA command */
            if (!process(op)) {
                // Stops decoding, leaving any further buffered bytes for a later call.
                break;
            }
        }
    }

    /**
     * Logs the host, the client address and the first header ints: the length always, plus three
     * more when at least 16 bytes are present, followed by the exception. It rewinds the position
     * to 0 first.
     */
    private void logBadOp(RuntimeException e) {
        StringBuilder builder = new StringBuilder();
        builder.append("PROTOCOL VIOLATION ");
        builder.append(mctx.getConnectionManager().getHost());
        builder.append(" ");
        builder.append(mctx.getClientAddress());
        inputBuffer().position(0);
        builder.append(" [");
        builder.append(inputBuffer().getInt()).append(" ");
        if (inputBuffer().limit() >= 16) {
            builder.append(inputBuffer().getInt()).append(" ");
            builder.append(inputBuffer().getInt()).append(" ");
            builder.append(inputBuffer().getInt()).append(" ");
        }
        builder.append("]\n");
        builder.append(MongoServer.renderException(e));
        MongoConnection.LOG.severe(builder.toString());
    }

    /**
     * Wire-protocol integers are little-endian, so every pooled buffer is switched to that order;
     * heap (non-direct) buffers are requested.
     */
    private RetainableByteBuffer newBuffer(int size) {
        RetainableByteBuffer result = bufferPool.acquire(size, false);
        result.getByteBuffer().order(ByteOrder.LITTLE_ENDIAN);
        return result;
    }

    private void releaseBuffer(RetainableByteBuffer oldBuffer) {
        if (oldBuffer != null) {
            // Restores the default big-endian order before the buffer returns to the pool.
            oldBuffer.getByteBuffer().order(ByteOrder.BIG_ENDIAN);
            oldBuffer.release();
        }
    }

    private void releaseInputBuffer() {
        RetainableByteBuffer buffer = inputBuffer;
        // The field is cleared before releasing, so isActive and processBuffer see null.
        inputBuffer = null;
        if (buffer != null) {
            releaseBuffer(buffer);
        }
    }
    private void releaseOutputBuffer() {
        RetainableByteBuffer buffer = outputBuffer;
        outputBuffer = null;
        if (buffer != null) {
            releaseBuffer(buffer);
        }
    }

    /**
     * Returns true to keep decoding buffered messages and false to stop. A false return comes from
     * a missing context, a failure, or a null reply.
     */
    private boolean process(MongoOp op)  {

        MongoOp reply = null;

        if (mctx == null) {
            // No context was ever built for this connection, so no command can run.
            setCloseReason(MongoAccessLog.CloseReason.HOST_NOT_FOUND);
            close();
            return false;
        }
        // Any recorded reason blocks execution. Rate-limit reasons get an error reply; other
        // reasons get none. Returning true sends later buffered ops through this same branch.
        if ( closeReason != null) {
            if ( closeReason == MongoAccessLog.CloseReason.TOTAL_EXCEEDED) {
                writeOp(mctx.getConnectTotalExceeded(op.getRequestID()));
            } else if ( closeReason == MongoAccessLog.CloseReason.RATE_EXCEEDED) {
                writeOp(mctx.getConnectRateExceeded(op.getRequestID()));
            }
            // Connection is being closed, stop sending further output
            getEndPoint().shutdownOutput();
            return true;
        }
        boolean stopping = isStopping();

        try {
            // Counts the op before execute. The count is released on a null reply, or in succeeded
            // or failed after the write.
            setActive();
            reply = mctx.execute(op, stopping);
        } catch (Throwable e) {
            MongoConnection.LOG.severe(MongoServer.renderException(e));
            closeMsg = exceptionToCloseMessage(e);
            setCloseReason(MongoAccessLog.CloseReason.FAILURE);
            close();
            return false;
        } finally {
            if (WIRE_LOG.isLoggable(Level.FINE)) {
                logCommand(op, reply);
            }
            op.reset();
        }

        // No write will call back, so the count is decremented here, and shutdown re-checks if the
        // server is stopping.
        if (reply == null) {
            // No reply to send, stop processing the buffer
            setInactive();
            if (stopping) {
                factory.getShutdown().check();
            }
            return false;
        }

        int size = reply.size();
        stats.response(size);

        try {
            // writeOp starts an asynchronous write; its completion arrives in succeeded or failed.
            writeOp(reply);
        } finally {
            reply.reset();
        }
        // Close the connection when the database has changed
        MongoSodaException e = mctx.getLastError();
        // The reply is already queued, so output is half-closed after it is sent.
        if ((e != null) && (e.getMongoErrorCode() == MongoMessage.RR_DATABASE_CHANGED.getKey())) {
            setCloseReason(MongoAccessLog.CloseReason.DATABASE_CHANGED);
            getEndPoint().shutdownOutput();
        }
        return true;
    }


    /**
     * Builds a cmd element with request, an optional exception and response children;
     * XMLStreamWriter escapes the text.
     */
    private void logCommand(MongoOp op, MongoOp reply) {
        StringWriter writer = new StringWriter();
        try {
            XMLStreamWriter gen = WIRE_LOG_FACTORY.createXMLStreamWriter(writer);
            gen.writeStartElement("cmd");
            gen.writeCharacters("\n");
            gen.writeStartElement("request");
            gen.writeCharacters("\n");
            gen.writeCharacters(opToString(op));
            gen.writeEndElement();
            if (mctx.getLastError() != null) {
                gen.writeCharacters("\n");
                gen.writeStartElement("exception");
                gen.writeCharacters("\n");
                gen.writeCharacters(MongoServer.renderException(mctx.getLastError()));
                gen.writeEndElement();
            }
            gen.writeCharacters("\n");
            gen.writeStartElement("response");
            gen.writeCharacters("\n");
            gen.writeCharacters(opToString(reply));
            gen.writeEndElement();
            gen.writeCharacters("\n");
            gen.writeEndElement();
            gen.close();
        } catch (XMLStreamException e) {
            WIRE_LOG.severe(MongoServer.renderException(e));
        }
        WIRE_LOG.fine(writer.toString());
    }

    private String opToString(MongoOp op) {
        try {
            return op.toString();
        } catch (Exception e) {
            // If bad op will not be able to translate to BSON
            return "BAD OP: " + e.getMessage();
        }
    }
    private void writeOp(MongoOp op) {
        // A new pooled buffer sized exactly to the serialized op.
        outputBuffer = newBuffer(op.size());
        outputBuffer().position(0);
        outputBuffer().limit(op.size());

        op.serialize(outputBuffer());
        // Rewinds so the write sends from the first byte.
        outputBuffer().position(0);
        // This connection is the callback notified when the write completes
        getEndPoint().write(this, outputBuffer());
    }

    private ByteBuffer outputBuffer() {
        return outputBuffer.getByteBuffer();
    }

    private boolean isStopping() {
        // The server counts as stopping as soon as shutdown is no longer running.
        return !factory.getShutdown().running();
    }

    public MongoContext getMongoContext() {
        return mctx;
    }

    public InetAddress getServerAddress() {
        return ((InetSocketAddress) getEndPoint().getLocalSocketAddress()).getAddress();
    }

    @Override
    public InvocationType getInvocationType() {
        // BLOCKING tells Jetty that succeeded and failed may block, so they must be run on a
        // thread allowed to block.
        return InvocationType.BLOCKING;
    }

    @Override
    public void failed(Throwable x) {
        releaseOutputBuffer();
        setCloseReason(MongoAccessLog.CloseReason.FAILURE);
        closeMsg = x.getClass().getName() + " " + x.getMessage();
        MongoConnection.LOG.severe(MongoServer.renderException(x));
        setInactive();
        if ( isStopping() ) {
            factory.getShutdown().check();
        }
        close();
    }
    public void succeeded() {
        // Once a write completes, the buffer and the op count are freed. When stopping with no
        // pending work, shutdown is notified and output is half-closed.
        releaseOutputBuffer();
        setInactive();
        if ( isStopping() && !isActive())  {
            factory.getShutdown().check();
            getEndPoint().shutdownOutput();
        }
        Callback.super.succeeded();
    }

    /**
     * Returns the host string, or null when there is no endpoint or remote address; getHostString
     * does not trigger a reverse DNS lookup.
     */
    public static String getRemoteAddress(EndPoint endPoint) {
        if (endPoint == null)
            return null;
        final InetSocketAddress iAddr = (InetSocketAddress) endPoint.getRemoteSocketAddress();
        if (iAddr == null )
            return null;
        return iAddr.getHostString();
    }
    public static String getRemotePort(EndPoint endPoint) {
        if (endPoint == null)
            return null;
        final InetSocketAddress iAddr = (InetSocketAddress) endPoint.getRemoteSocketAddress();
        if (iAddr == null )
            return null;
        // The port is rendered as decimal text, or null under the same conditions as the address.
        return Integer.toString(iAddr.getPort());
    }

    public MongoStats getStats() {
        return stats;
    }

    /**
     * Unwraps the SSL layers that proxy an EndPoint to get to the MongoConnection
     * of the actual connection.
     *
     * @param endPoint EndPoint connection might live on.
     * @return the MongoConnection, or null if an intermediate connection is neither
     * a MongoConnection nor an SslConnection.
     */
    public static MongoConnection unwrapConnection(org.eclipse.jetty.io.EndPoint endPoint) {
        Connection con = endPoint.getConnection();
        // Walks through nested SslConnections until a MongoConnection is found.
        while (!(con instanceof MongoConnection)) {
            if (!(con instanceof SslConnection)) {
                return null;
            }
            SslConnection.SslEndPoint ep = ((SslConnection) con).getSslEndPoint();
            con = ep.getConnection();
        }
        // Returned connection may not be null
        return (MongoConnection) con;
    }


}
