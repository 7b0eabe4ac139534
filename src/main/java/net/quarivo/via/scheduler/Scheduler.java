package net.quarivo.via.scheduler;

import net.quarivo.via.Cluster;
import net.quarivo.via.DeploymentInfo;

import org.vertx.java.core.AsyncResult;
import org.vertx.java.core.Handler;

/**
 * Chooses the node of a cluster that runs a deployment.
 * 
 */
public interface Scheduler {

  /**
   * Assigns a deployment to a node of the cluster.
   * 
   * @param info
   *          The deployment information to schedule.
   * @param cluster
   *          The cluster whose nodes may take the deployment.
   * @param doneHandler
   *          An asynchronous handler to be called once the deployment has been
   *          assigned, or has failed.
   */
  void schedule(DeploymentInfo info, Cluster cluster, Handler<AsyncResult<Void>> doneHandler);

}
