package net.quarivo.via;

import java.util.Set;

import org.vertx.java.core.AsyncResult;
import org.vertx.java.core.Handler;

/**
 * Node information and handling interface.
 * 
 */
public interface Node {

  /**
   * Returns the event bus address through which the node can be reached.
   * 
   * @return The node address.
   */
  String getAddress();

  /**
   * Returns a set of deployments assigned to the node.
   * 
   * @return A set of deployments assigned to the node.
   */
  Set<DeploymentInfo> getAssignments();

  /**
   * Assigns a deployment to the node.
   * 
   * @param info
   *          The deployment information to assign.
   * @param doneHandler
   *          An asynchronous handler to be called once the deployment is
   *          complete.
   */
  void assign(DeploymentInfo info, Handler<AsyncResult<Void>> doneHandler);

  /**
   * Releases an existing node deployment. Unlike {@link Node#release(DeploymentInfo, Handler)},
   * this method will not wait for a response from the node.
   * 
   * @param info
   *          The deployment info to release.
   */
  void release(DeploymentInfo info);

  /**
   * Releases an existing node deployment.
   * 
   * @param info
   *          The deployment info to release.
   * @param doneHandler
   *          An asynchronous callback to be called once the deployment has been
   *          released by the node.
   */
  void release(DeploymentInfo info, Handler<AsyncResult<Void>> doneHandler);

}
