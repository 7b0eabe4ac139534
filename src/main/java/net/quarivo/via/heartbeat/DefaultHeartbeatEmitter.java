package net.quarivo.via.heartbeat;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;

/**
 * Sends a heartbeat to an event bus address at a fixed interval.
 * 
 */
public class DefaultHeartbeatEmitter implements HeartbeatEmitter {
  /**
   * Milliseconds between two heartbeats.
   */
  public static final long INTERVAL = 1000;
  private final String address;
  private final Vertx vertx;

  public DefaultHeartbeatEmitter(String address, Vertx vertx) {
    this.address = address;
    this.vertx = vertx;
  }

  @Override
  public void start() {
    vertx.setPeriodic(INTERVAL, new Handler<Long>() {
      @Override
      public void handle(Long timerId) {
        vertx.eventBus().send(address, true);
      }
    });
  }

}
