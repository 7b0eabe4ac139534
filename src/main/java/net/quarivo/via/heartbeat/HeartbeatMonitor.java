package net.quarivo.via.heartbeat;

import org.vertx.java.core.Handler;

/**
 * Watches the heartbeats that a node sends to an address.
 * 
 */
public interface HeartbeatMonitor {

  /**
   * Starts listening for heartbeats.
   * 
   * @param failHandler
   *          A handler to be called with the heartbeat address once the
   *          heartbeats stop.
   */
  void listen(Handler<String> failHandler);

  /**
   * Stops listening for heartbeats.
   */
  void unlisten();

}
