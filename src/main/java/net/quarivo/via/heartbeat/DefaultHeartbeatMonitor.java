package net.quarivo.via.heartbeat;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.eventbus.Message;

/**
 * Listens for heartbeats on an event bus address, and calls its handler once
 * when none has come for {@link #TIMEOUT} milliseconds.
 * 
 */
public class DefaultHeartbeatMonitor implements HeartbeatMonitor {
  /**
   * Milliseconds without a heartbeat after which the node counts as lost: a few
   * emitter intervals.
   */
  public static final long TIMEOUT = 3 * DefaultHeartbeatEmitter.INTERVAL;
  private final String address;
  private final Vertx vertx;
  private long lastBeat;
  private long timerId = -1;
  private final Handler<Message<Boolean>> beatHandler = new Handler<Message<Boolean>>() {
    @Override
    public void handle(Message<Boolean> message) {
      lastBeat = System.currentTimeMillis();
    }
  };

  public DefaultHeartbeatMonitor(String address, Vertx vertx) {
    this.address = address;
    this.vertx = vertx;
  }

  @Override
  public void listen(final Handler<String> failHandler) {
    lastBeat = System.currentTimeMillis();
    vertx.eventBus().registerHandler(address, beatHandler);
    timerId = vertx.setPeriodic(DefaultHeartbeatEmitter.INTERVAL, new Handler<Long>() {
      @Override
      public void handle(Long id) {
        if (System.currentTimeMillis() - lastBeat > TIMEOUT) {
          unlisten();
          failHandler.handle(address);
        }
      }
    });
  }

  @Override
  public void unlisten() {
    vertx.eventBus().unregisterHandler(address, beatHandler);
    vertx.cancelTimer(timerId);
  }

}
