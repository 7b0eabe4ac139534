package net.quarivo.via.heartbeat;

/**
 * Sends heartbeats to an address.
 * 
 */
public interface HeartbeatEmitter {

  /**
   * Starts sending heartbeats.
   */
  void start();

}
