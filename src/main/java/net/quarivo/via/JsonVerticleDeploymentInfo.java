/*
 * Verticle deployment info over the shared JsonObject: main() reads "main", and isWorker() reads
 * "worker", false when missing, the same flag fromJson checks.
 */
package net.quarivo.via;

import org.vertx.java.core.json.JsonObject;

/**
 * JSON verticle deployment information.
 * 
 */
public class JsonVerticleDeploymentInfo extends JsonDeploymentInfo implements VerticleDeploymentInfo {

  public JsonVerticleDeploymentInfo(JsonObject info) {
    super(info);
  }

  @Override
  public String main() {
    return info.getString("main");
  }

  @Override
  public boolean isWorker() {
    return info.getBoolean("worker", false);
  }

}
