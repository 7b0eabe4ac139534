/*
 * Picks a node for a deployment by scanning the cluster's nodes once for the smallest assignment
 * count. It then hands the assignment to that node, or completes the handler with a failure when
 * the cluster has no nodes.
 */
package net.quarivo.via.scheduler;

import net.quarivo.via.Cluster;
import net.quarivo.via.DeploymentInfo;
import net.quarivo.via.Node;
import net.quarivo.via.ViaException;

import org.vertx.java.core.AsyncResult;
import org.vertx.java.core.Handler;
import org.vertx.java.core.impl.DefaultFutureResult;

/**
 * Assigns each deployment to the node with the fewest assignments.
 * 
 */
public class FairScheduler implements Scheduler {

  @Override
  public void schedule(DeploymentInfo info, Cluster cluster, Handler<AsyncResult<Void>> doneHandler) {
    Node selected = null;
    for (Node node : cluster.getNodes()) {
      // The comparison is strict, so on a tie the node met first in iteration order keeps the
      // place; for counts 2, 1, 1 the second node is chosen.
      if (selected == null || node.getAssignments().size() < selected.getAssignments().size()) {
        selected = node;
      }
    }
    if (selected != null) {
      selected.assign(info, doneHandler);
    } else {
      // Reached only when getNodes() yielded nothing; the handler gets a failed result instead of
      // a node.
      new DefaultFutureResult<Void>(new ViaException("No nodes available.")).setHandler(doneHandler);
    }
  }

}
