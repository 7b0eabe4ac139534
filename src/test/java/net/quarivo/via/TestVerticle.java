package net.quarivo.via;

import org.vertx.java.core.json.JsonObject;
import org.vertx.java.platform.Verticle;

/**
 * The verticle that the tests deploy: it publishes its config to "via.test" when it starts and
 * stops.
 */
public class TestVerticle extends Verticle {

  @Override
  public void start() {
    publish("started");
  }

  @Override
  public void stop() {
    publish("stopped");
  }

  private void publish(String event) {
    vertx.eventBus().publish("via.test", new JsonObject().putString("event", event)
        .putBoolean("worker", vertx.isWorker()).putObject("config", container.config()));
  }

}
