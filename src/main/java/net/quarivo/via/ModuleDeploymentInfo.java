package net.quarivo.via;

/**
 * Information for handling modules.
 * 
 */
public interface ModuleDeploymentInfo extends DeploymentInfo {

  /**
   * Returns the name of the module to deploy.
   * 
   * @return The name of the module to deploy.
   */
  String module();

}
