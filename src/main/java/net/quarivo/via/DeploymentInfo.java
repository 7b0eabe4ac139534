package net.quarivo.via;

import org.vertx.java.core.json.JsonObject;

/**
 * Base interface for handling deployments.
 * 
 */
public interface DeploymentInfo {

  /**
   * Values of the "type" field. fromJson and Supervisor switch on these, so senders must use
   * exactly these strings.
   */
  public static final String MODULE = "module";

  public static final String VERTICLE = "verticle";

  /**
   * Returns the unique deployment ID.
   * 
   * @return The unique deployment ID.
   */
  String id();

  /**
   * Returns the deployment type.
   * 
   * @return The deployment type.
   */
  String type();

  /**
   * Returns the deployment configuration.
   * 
   * @return The deployment configuration.
   */
  JsonObject config();

  /**
   * Returns the number of instances to deploy.
   * 
   * @return The number of instances to deploy.
   */
  int instances();

  /**
   * Converts the deployment to a JSON object.
   * 
   * @return JSON deployment info.
   */
  JsonObject toJson();

}
