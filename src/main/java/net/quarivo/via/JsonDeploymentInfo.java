/*
 * Wraps a deployment's JsonObject and reads its fields on demand, filling in defaults for missing
 * ones. fromJson picks the concrete subtype from "type" and the "worker" flag, so callers can cast
 * the result to the matching deployment interface.
 */
package net.quarivo.via;

import java.util.UUID;

import org.vertx.java.core.json.JsonObject;

/**
 * JSON based deployment info.
 * 
 */
public class JsonDeploymentInfo implements DeploymentInfo {
  protected final JsonObject info;

  /**
   * Requires a "type" field; any value other than module or verticle returns null.
   */
  public static DeploymentInfo fromJson(JsonObject info) {
    String type = info.getString("type");
    if (type.equals(MODULE)) {
      return new JsonModuleDeploymentInfo(info);
    }
    else if (type.equals(VERTICLE)) {
      boolean worker = info.getBoolean("worker", false);
      if (!worker) {
        return new JsonVerticleDeploymentInfo(info);
      }
      else {
        return new JsonWorkerVerticleDeploymentInfo(info);
      }
    }
    return null;
  }

  /**
   * Constructor.
   */
  public JsonDeploymentInfo() {
    info = new JsonObject();
  }

  public JsonDeploymentInfo(JsonObject info) {
    // The object is kept, not copied, so id() writes a generated ID into the caller's object.
    this.info = info;
  }

  @Override
  public String id() {
    String id = info.getString("id");
    if (id == null) {
      id = createUniqueId();
      // Keep the generated ID so later calls return the same value.
      info.putString("id", id);
    }
    return id;
  }

  /**
   * Creates a unique deployment ID.
   * 
   * @return A unique deployment ID.
   */
  private static String createUniqueId() {
    return UUID.randomUUID().toString();
  }

  @Override
  public String type() {
    return info.getString("type");
  }

  @Override
  public JsonObject config() {
    JsonObject config = info.getObject("config");
    if (config == null) {
      // A fresh empty object is returned but not stored, so changes made to it are not kept.
      config = new JsonObject();
    }
    return config;
  }

  @Override
  public int instances() {
    return info.getInteger("instances", 1);
  }

  @Override
  public JsonObject toJson() {
    // Returns a copy, so callers can add fields such as action without changing this info.
    return info.copy();
  }

}
