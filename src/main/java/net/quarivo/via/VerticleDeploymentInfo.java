package net.quarivo.via;

/**
 * Handles verticle deployments.
 * 
 */
public interface VerticleDeploymentInfo extends DeploymentInfo {

  /**
   * Returns the verticle main.
   * 
   * @return The verticle main.
   */
  public String main();

  /**
   * Indicates whether to deploy as a worker verticle.
   * 
   * @return Indicates whether to deploy as a worker verticle.
   */
  public boolean isWorker();

}
