// Stands in for Oracle UCP's pool data source (oracle.ucp.jdbc.PoolDataSourceImpl): hands out the connections of
// the data source it is built on as UCP/Oracle connections (OracleConnection, ValidConnection, LabelableConnection).
// It keeps no idle connections: close() and setInvalid() close the physical connection.
package oracle.ucp.jdbc;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;

public class PoolDataSourceImpl implements DataSource {
  private final DataSource factory;

  /**
   * Unlike UCP, whose PoolDataSourceImpl is built empty and set up through setters such as setURL,
   * this pool wraps a given DataSource.
   */
  public PoolDataSourceImpl(DataSource factory) {
    this.factory = factory;
  }

  @Override
  public Connection getConnection() throws SQLException {
    return pooled(factory.getConnection());
  }

  @Override
  public Connection getConnection(String user, String password) throws SQLException {
    return pooled(factory.getConnection(user, password));
  }

  private static Connection pooled(Connection physical) {
    return (Connection) Proxy.newProxyInstance(PoolDataSourceImpl.class.getClassLoader(),
        new Class<?>[] { OracleConnection.class, ValidConnection.class, LabelableConnection.class },
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "setInvalid":
              // UCP's setInvalid only marks the connection, and the pool drops it at close; this
              // closes it at once.
              physical.close();
              return null;
            case "removeConnectionLabel": // connections of this pool carry no labels
              return null;
            default:
              try {
                return method.invoke(physical, args);
              } catch (InvocationTargetException e) {
                throw e.getCause();
              }
          }
        });
  }

  @Override
  public PrintWriter getLogWriter() throws SQLException {
    return factory.getLogWriter();
  }

  @Override
  public void setLogWriter(PrintWriter out) throws SQLException {
    factory.setLogWriter(out);
  }

  @Override
  public void setLoginTimeout(int seconds) throws SQLException {
    factory.setLoginTimeout(seconds);
  }

  @Override
  public int getLoginTimeout() throws SQLException {
    return factory.getLoginTimeout();
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    return factory.getParentLogger();
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    return factory.unwrap(iface);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return factory.isWrapperFor(iface);
  }
}
