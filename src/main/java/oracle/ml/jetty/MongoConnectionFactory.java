/*
 * Builds the connection object for each socket accepted by a Jetty connector, and supplies a timed
 * wait for active connections at shutdown. The constructor wires tenants, configuration and a
 * shutdown handler, and registers that handler as a server bean. initializeMonitorThreads must run
 * first: until it sets the access log, every new socket gets an InvalidConnection that closes at
 * once. Tenant choice depends on transport. Plain text uses the stored hostname, SNI leaves it to
 * the connection, and otherwise PROXY v2 attributes on the raw TLS endpoint give host and port
 * once the handshake succeeds.
 */
package oracle.ml.jetty;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.logging.Logger;

import oracle.ml.MongoAccessLog;
import oracle.ml.MongoConfiguration;
import oracle.ml.MongoServer;
import oracle.ml.jetty.monitor.BackgroundMonitors;

import org.eclipse.jetty.io.AbstractConnection;
import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.ssl.SslConnection;
import org.eclipse.jetty.io.ssl.SslHandshakeListener;
import org.eclipse.jetty.server.AbstractConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Attributes;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Jetty ConnectionFactory for Mongo connections, using PROXY protocol version 2 attributes when present.
 */
public class MongoConnectionFactory extends AbstractConnectionFactory
{
    /**
     * Each constant's name is the attribute key looked up on an endpoint.
     */
    enum ConnectionAttribute
    {
        PP2_TYPE_AUTHORITY, PP2_PORT, AUTHORITY2, VALID;

        /**
         * Returns null when the endpoint cannot carry mapped attributes or the key is unset.
         */
        Object get(EndPoint endPoint)
        {
            if (endPoint instanceof Attributes.Mapped) {
                return ((Attributes.Mapped) endPoint).getAttribute(toString());
            }
            return null;
        }
    }

    protected final static Logger LOG = Logger.getLogger(MongoConnectionFactory.class.getName());

    public static String PROTOCOL_NAME = "MONGO";
    private MongoTenants tenants;
    private ServerConnector connector;
    private MongoConfiguration configuration;
    /**
     * Written by initializeMonitorThreads and read by newConnection on connector threads. While it
     * is null, connections are rejected as not started.
     */
    private volatile MongoAsyncAccessLog accessLog;
    private final MongoShutdownHandler shutdown;

    /**
     * This object is used to fail fast a connection and record the close reason in the accessLog
     */

    private final class InvalidConnection extends AbstractConnection
    {
        /**
         * Close reason and optional message written to the access log when this placeholder
         * connection closes.
         */
        private final MongoAccessLog.CloseReason reason;
        private final String message;

        private InvalidConnection(EndPoint endPoint, Executor executor, MongoAccessLog.CloseReason reason, String message)
        {
            super(endPoint, executor);
            this.reason = reason;
            this.message = message;
        }

        /**
         * Closes as soon as it opens, so no protocol traffic is ever handled.
         */
        @Override
        public void onOpen()
        {
            close();
        }

        @Override
        public void onClose(Throwable cause)
        {
            EndPoint ep = getEndPoint();

            // Copies the volatile field so the null check and the call use the same log instance.
            MongoAsyncAccessLog log = accessLog;
            if (log != null) {
                // Attributes missing from the endpoint are passed as null.
                log.close((String) ConnectionAttribute.PP2_TYPE_AUTHORITY.get(ep), MongoConnection.getRemoteAddress(getEndPoint()), MongoConnection.getRemotePort(getEndPoint()),
                        (String) ConnectionAttribute.AUTHORITY2.get(ep), reason, message);
            }
        }

        /**
         * Any data that arrives before the close completes also just triggers close.
         */
        @Override
        public void onFillable()
        {
            close();
        }
    }

    /**
     * Stays null until setHostname is called, and is then used as the tenant key for plain-text
     * connections.
     */
    private String hostname = null;
    private BackgroundMonitors monitors = null;

    public MongoConnectionFactory(Properties configuration, Map<?, ?> localTenants, ServerConnector connector) throws Exception
    {
        this(configuration, new MongoLocalTenantManager(localTenants), connector, null);
    }

    public MongoConnectionFactory(Properties configuration, MongoTenantManager tenantManager, ServerConnector connector) throws Exception
    {
        this(configuration, tenantManager, connector, null);
    }

    public MongoConnectionFactory(Properties configuration, MongoTenantManager tenantManager, ServerConnector connector, SslContextFactory sslContextFactory) throws Exception
    {
        super(PROTOCOL_NAME);
        this.tenants = new MongoTenants(this, tenantManager);
        this.configuration = new MongoConfiguration(configuration);
        this.connector = connector;
        this.shutdown = new MongoShutdownHandler(this);

        // Adding the handler as a server bean lets the server manage it with its own lifecycle.
        this.connector.getServer().addBean(shutdown);

        // Logs the package implementation version from the jar manifest, which is null when the
        // manifest has none.
        LOG.severe("ORAMLVERSION " + MongoConnectionFactory.class.getPackage().getImplementationVersion());
    }

    // getters for internal components

    public ServerConnector getServerConnector()
    {
        return this.connector;
    }

    public MongoAsyncAccessLog getAccessLog()
    {
        return accessLog;
    }

    public MongoTenants getTenants()
    {
        return tenants;
    }

    public MongoConfiguration getConfiguration()
    {
        return configuration;
    }

    public BackgroundMonitors getMonitors()
    {
        return monitors;
    }

    public MongoShutdownHandler getShutdown()
    {
        return shutdown;
    }

    public void setHostname(String value)
    {
        this.hostname = value;
    }

    public void initializeMonitorThreads()
    {
        this.monitors = new BackgroundMonitors(this);

        // Setting the access log is what lets newConnection start accepting connections.
        accessLog = new MongoAsyncAccessLog();

        // If the connector has not started yet, the monitors start from its started event instead
        // of now.
        if (connector.isStarted()) {
            monitors.start();
        } else {
            connector.addEventListener(new LifeCycle.Listener()
            {
                @Override
                public void lifeCycleStarted(LifeCycle event)
                {
                    monitors.start();
                }
            });
        }
    }

    /**
     * Initialize MongoConnection with MongoTenant object.
     *
     * @see org.eclipse.jetty.io.ssl.SslHandshakeListener#handshakeSucceeded(Event)
     * @param endPoint EndPoint
     */
    @Override
    public Connection newConnection(Connector con, EndPoint endPoint)
    {
        // the accessLog is not initialized yet, reject the connection
        if (accessLog == null) {
            // Rejects the socket with reason SEVERE and message "not started".
            return new InvalidConnection(endPoint, con.getExecutor(), MongoAccessLog.CloseReason.SEVERE, "not started");
        }

        try {
            MongoConnection connection = new MongoConnection(con, endPoint, con.getExecutor(), this);

            // TLS IS NOT CONFIGURED, IS PLAIN-TEXT
            if (!configuration.useSsl()) {
                // Port -1 marks that no PROXY-supplied port exists on plain text.
                connection.initTenant(tenants.getMongoTenant(hostname), hostname, -1);
                return connection;
            }

            // TLS CONFIGURED. DECRYPTED ENDPOINT, DOWN TO SSLENDPOINT
            SslConnection.SslEndPoint decryptedEndPoint = (SslConnection.SslEndPoint) endPoint;
            // The cast above expects the decrypted endpoint of an SslConnection. Any other
            // endpoint throws ClassCastException, which the catch turns into a SEVERE
            // InvalidConnection.
            SslConnection sslCon = decryptedEndPoint.getSslConnection();
            EndPoint sslEndPoint = sslCon.getEndPoint();

            if (configuration.useSni()) {
                // The connection itself acts as the handshake listener and sets its own tenant.
                sslCon.addHandshakeListener(connection);

                return connection;
            } else {
                // Only Boolean.TRUE passes. A missing or false VALID attribute yields an INVALID
                // connection with no message.
                Boolean valid = (Boolean) ConnectionAttribute.VALID.get(sslEndPoint);
                if (valid != null && valid) {
                    String host = (String) ConnectionAttribute.PP2_TYPE_AUTHORITY.get(sslEndPoint);

                    // Unboxing a missing port throws NullPointerException before the host check,
                    // and the catch below handles it.
                    int port = (Integer) ConnectionAttribute.PP2_PORT.get(sslEndPoint);

                    if (host == null) {
                        throw new IllegalArgumentException("Host attribute is not set");
                    }
                    // The tenant is bound only after a successful handshake, so a failed handshake
                    // never reaches initTenant.
                    sslCon.addHandshakeListener(new SslHandshakeListener()
                    {
                        @Override
                        public void handshakeSucceeded(SslHandshakeListener.Event event)
                        {
                            connection.initTenant(tenants.getMongoTenant(host), host, port);
                        }
                    });

                    return connection;
                } else {
                    return new InvalidConnection(endPoint, con.getExecutor(), MongoAccessLog.CloseReason.INVALID, null);
                }
            }
        } catch (Throwable t) {
            // Any failure in setup is logged and becomes a SEVERE connection carrying the
            // exception message.
            LOG.severe(MongoServer.renderException(t));
            return new InvalidConnection(endPoint, con.getExecutor(), MongoAccessLog.CloseReason.SEVERE, t.getMessage());
        }
    }
    // POLLING INTERVAL WHILE WAITING FOR ACTIVE CONNECTIONS TO FINISH
    private static final int WAIT_INCREMENT_MS = Integer.getInteger("oracle.ml.jetty.WAIT_INCREMENT_MS", 1000);

    /**
     * The returned function is called with the shutdown timeout and unit, and always returns null.
     */
    BiFunction<Long, TimeUnit, Void> timedShutdown()
    {
        return new BiFunction<Long, TimeUnit, Void>()
        {
            @Override
            public Void apply(Long timeout, TimeUnit unit)
            {
                // Example: a timeout of 30 SECONDS gives duration 30000 and stop = now + 30000.
                // With the default 1000 ms increment, that allows about 30 polls.
                long now = System.currentTimeMillis();
                long duration = unit.toMillis(timeout);
                long stop = now + duration;

                // The body runs at least once, so a zero or negative timeout still checks the
                // endpoints once.
                do {
                    Collection<EndPoint> endPoints = getServerConnector().getConnectedEndPoints();
                    boolean remaining = false;
                    for (EndPoint ep : endPoints) {
                        // Endpoints that do not unwrap to a MongoConnection are ignored.
                        MongoConnection mcon = MongoConnection.unwrapConnection(ep);
                        if (mcon != null && mcon.isActive()) {
                            remaining = true;
                            break;
                        }
                    }
                    // The wait ends early once no active connection remains.
                    if (!remaining) {
                        break;
                    }
                    try {
                        Thread.sleep(WAIT_INCREMENT_MS);
                    } catch (InterruptedException e) {
                        // Interruption ends the wait and surfaces as an unchecked
                        // IllegalStateException wrapping the cause.
                        throw new IllegalStateException(e);
                    }

                } while (stop > System.currentTimeMillis());
                return null;
            }
        };
    }
}
