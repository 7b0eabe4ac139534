/*
 * Worker verticle info that adds isMultiThreaded, read from the "multi" field and false when
 * absent; Supervisor passes it to deployWorkerVerticle.
 */
package net.quarivo.via;

import org.vertx.java.core.json.JsonObject;

/**
 * JSON worker verticle information.
 * 
 */
public class JsonWorkerVerticleDeploymentInfo extends JsonVerticleDeploymentInfo implements
    WorkerVerticleDeploymentInfo {

  public JsonWorkerVerticleDeploymentInfo(JsonObject info) {
    super(info);
  }

  @Override
  public boolean isMultiThreaded() {
    return info.getBoolean("multi", false);
  }

}
