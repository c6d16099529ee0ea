/*
 * Implements Jetty's Graceful contract through a single delegate Shutdown built on the first
 * shutdown call. Jetty polls isShutdownDone, which finishes only when no endpoint wraps an active
 * MongoConnection and the access log is empty. Until then, running stays false and isShutdown
 * depends on the delegate.
 */
package oracle.ml.jetty;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import oracle.ml.jetty.monitor.BackgroundMonitors;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.util.component.Graceful;

/**
 * Graceful shutdown handler for the {@link MongoConnectionFactory}. Shutdown
 * is done once no connection is active and the access log is empty; the
 * background monitors are stopped at that point.
 */
public class MongoShutdownHandler implements Graceful {
  volatile Shutdown delegate = null;
  
  MongoConnectionFactory factory;

  public MongoShutdownHandler(MongoConnectionFactory factory) {
    this.factory = factory;
  }
  
  public CompletableFuture<Void> shutdown() {
    // Shutdown can start only once; a second call throws IllegalStateException.
    if (delegate != null)
      throw new IllegalStateException();
    
    delegate = new Graceful.Shutdown(factory) {
      public boolean isShutdownDone() {
        Collection<EndPoint> endPoints = 
            factory.getServerConnector().getConnectedEndPoints();
        
        for (EndPoint ep : endPoints) {
          MongoConnection mcon = MongoConnection.unwrapConnection(ep);

          // Endpoints that do not wrap a MongoConnection are ignored.
          if (mcon != null && mcon.isActive())
            return false;
        }
        
        if (!factory.getAccessLog().isEmpty())
          return false;
        
        BackgroundMonitors monitors = factory.getMonitors();
        
        // Monitors are stopped only on the poll that finds everything idle, just before reporting
        // done.
        if (monitors != null)
          monitors.stop();
        
        return true;
      }      
    };
    
    return delegate.shutdown();
  }
  
  public boolean running() {
    return delegate == null;
  }
  
  public boolean isShutdown() {
    return delegate != null && delegate.isShutdown();
  }
  
  public void check() {
    if (delegate != null)
      delegate.check();
  }
}
