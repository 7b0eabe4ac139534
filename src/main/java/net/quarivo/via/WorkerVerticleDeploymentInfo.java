package net.quarivo.via;

/**
 * Handles worker verticle deployments.
 * 
 */
public interface WorkerVerticleDeploymentInfo extends VerticleDeploymentInfo {

  /**
   * Indicates whether the worker verticle is multi-threaded.
   * 
   * @return Indicates whether the worker verticle is multi-threaded.
   */
  public boolean isMultiThreaded();

}
