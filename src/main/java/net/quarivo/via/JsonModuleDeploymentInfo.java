/*
 * Module deployment info over the shared JsonObject; module() reads the "module" field, which is
 * null if absent.
 */
package net.quarivo.via;

import org.vertx.java.core.json.JsonObject;

/**
 * JSON module deployment information.
 * 
 */
public class JsonModuleDeploymentInfo extends JsonDeploymentInfo implements ModuleDeploymentInfo {

  public JsonModuleDeploymentInfo(JsonObject info) {
    super(info);
  }

  @Override
  public String module() {
    return info.getString("module");
  }

}
