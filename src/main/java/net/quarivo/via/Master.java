/*
 * Runs the cluster master: it listens on the cluster address and handles node registration, node
 * removal, deploy and undeploy requests, dispatching on the "action" field. Deploys go to the
 * configured Scheduler, which is given the ClusterReference view of the registered nodes.
 * NodeReference.assign and release send messages to a node's event bus address and keep four maps
 * in step, keyed by node address or deployment ID. When a node leaves, through unregister or
 * through its heartbeat monitor's handler, its deployments are handed back to the scheduler.
 */
package net.quarivo.via;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.quarivo.via.heartbeat.DefaultHeartbeatMonitor;
import net.quarivo.via.heartbeat.HeartbeatMonitor;
import net.quarivo.via.scheduler.FairScheduler;
import net.quarivo.via.scheduler.Scheduler;

import org.vertx.java.busmods.BusModBase;
import org.vertx.java.core.AsyncResult;
import org.vertx.java.core.Future;
import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.impl.DefaultFutureResult;
import org.vertx.java.core.json.JsonObject;

public class Master extends BusModBase implements Handler<Message<JsonObject>> {
  private static final String DEFAULT_SCHEDULER = FairScheduler.class.getName();
  private String address;
  private Cluster cluster;
  private static final String DEFAULT_ADDRESS = "via.cluster";
  private Scheduler scheduler;
  /**
   * Heartbeat monitor per node address; doUnregister treats a node as registered only while it has
   * an entry here.
   */
  private Map<String, HeartbeatMonitor> heartbeatMap = new HashMap<>();
  /**
   * Node address to NodeReference; ClusterReference reads this map, so removing an entry hides the
   * node from the scheduler.
   */
  private Map<String, Node> nodes = new HashMap<>();
  /**
   * Node address to the IDs of deployments on it; each set is the same object held by that node's
   * NodeReference.
   */
  private Map<String, Set<String>> assignments = new HashMap<>();
  /**
   * Deployment ID to the address of the node running it; entries are removed on release.
   */
  private Map<String, String> deployments = new HashMap<>();
  /**
   * Deployment ID to its info, filled on a successful assign; release leaves entries in place, and
   * getAssignments resolves IDs through it.
   */
  private Map<String, DeploymentInfo> deploymentInfo = new HashMap<>();

  @Override
  public void start() {
    super.start();
    // Set the cluster address.
    address = getOptionalStringConfig("cluster", DEFAULT_ADDRESS);
    // Create a reference to other cluster resources.
    cluster = new ClusterReference(address);
    // Instantiate a new scheduler.
    String schedulerClass = config.getString("scheduler", DEFAULT_SCHEDULER);
    try {
      // The named class is loaded by its fully qualified name and built with its no-argument
      // constructor.
      this.scheduler = (Scheduler) Class.forName(schedulerClass).newInstance();
    } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
      logger.error("Invalid scheduler class " + schedulerClass + ".");
      // The master cannot schedule without it, so the start fails.
      throw new IllegalArgumentException("Invalid scheduler class " + schedulerClass + ".", e);
    }
    // Register the message handler.
    eb.registerHandler(address, this);
  }

  @Override
  public void handle(Message<JsonObject> message) {
    String action = getMandatoryString("action", message);
    // getMandatoryString has already sent the error reply.
    if (action == null) {
      return;
    }
    switch (action) {
    case "register":
      doRegister(message);
      break;
    case "unregister":
      doUnregister(message);
      break;
    case "deploy":
      doDeploy(message);
      break;
    case "undeploy":
      doUndeploy(message);
      break;
    default:
      sendError(message, "Invalid action.");
      break;
    }
  }

  /**
   * Handles a node registration request.
   * 
   * @param message
   *          The registration message.
   */
  private void doRegister(Message<JsonObject> message) {
    String address = getMandatoryString("address", message);
    if (address == null) {
      return;
    }
    // Each registration gets a fresh random address, so a node that registers again is watched on
    // a new address while its old monitor is dropped below.
    String heartbeatAddress = createHeartbeatAddress();
    HeartbeatMonitor monitor = new DefaultHeartbeatMonitor(heartbeatAddress, vertx);
    // This handler undoes the registration the way doUnregister does, but sends no reply; nodes is
    // cleared before rescheduling so the scheduler cannot pick the lost node again.
    monitor.listen(new Handler<String>() {
      @Override
      public void handle(String heartbeatAddress) {
        if (nodes.containsKey(address)) {
          Node node = nodes.get(address);
          Set<DeploymentInfo> nodeAssignments = node.getAssignments();
          nodes.remove(address);
          doReschedule(nodeAssignments);
        }
        if (assignments.containsKey(address)) {
          assignments.remove(address);
        }
        if (heartbeatMap.containsKey(address)) {
          heartbeatMap.remove(address);
        }
      }
    });
    // A node registering again replaces its old registration, whose monitor must not drop it.
    if (heartbeatMap.containsKey(address)) {
      heartbeatMap.get(address).unlisten();
    }
    heartbeatMap.put(address, monitor);
    // The same set goes into assignments and into the NodeReference, so IDs added by assign show
    // up in both; registering again replaces it with an empty set.
    Set<String> assign = new HashSet<>();
    assignments.put(address, assign);
    nodes.put(address, new NodeReference(address, assign));
    // The reply body is the heartbeat address string that Supervisor uses to start its emitter.
    message.reply(heartbeatAddress);
  }

  /**
   * Creates a unique address for handling heartbeats.
   * 
   * @return A unique address for handling heartbeats.
   */
  private String createHeartbeatAddress() {
    return UUID.randomUUID().toString();
  }

  /**
   * Handles a node unregister request.
   * 
   * @param message
   *          The unregister message.
   */
  private void doUnregister(Message<JsonObject> message) {
    String address = getMandatoryString("address", message);
    // An address without a monitor is not registered and gets false as the reply.
    if (heartbeatMap.containsKey(address)) {
      if (nodes.containsKey(address)) {
        Node node = nodes.get(address);
        Set<DeploymentInfo> nodeAssignments = node.getAssignments();
        // The node is removed before doReschedule so ClusterReference no longer offers it to the
        // scheduler.
        nodes.remove(address);
        doReschedule(nodeAssignments);
      }
      if (assignments.containsKey(address)) {
        assignments.remove(address);
      }
      heartbeatMap.get(address).unlisten();
      heartbeatMap.remove(address);
      message.reply(true);
    } else {
      message.reply(false);
    }
  }

  /**
   * Hands each deployment of a departed node back to the scheduler; failures are only logged
   * because no request is waiting on them. Deployments keep their IDs, so a successful assign
   * elsewhere points deployments at the new node.
   */
  private void doReschedule(Set<DeploymentInfo> nodeAssignments) {
    for (DeploymentInfo info : nodeAssignments) {
      scheduler.schedule(info, cluster, new Handler<AsyncResult<Void>>() {
        @Override
        public void handle(AsyncResult<Void> result) {
          if (result.failed()) {
            logger.error("Failed to reschedule deployment.");
          }
        }
      });
    }
  }

  /**
   * Handles a deployment request.
   * 
   * @param message
   *          The deployment message.
   */
  private void doDeploy(final Message<JsonObject> message) {
    // fromJson chooses the info subtype from "type" and "worker".
    final DeploymentInfo info = JsonDeploymentInfo.fromJson(message.body());
    scheduler.schedule(info, cluster, new Handler<AsyncResult<Void>>() {
      @Override
      public void handle(AsyncResult<Void> result) {
        if (result.failed()) {
          sendError(message, result.cause().getMessage());
        } else {
          // The reply carries the ID, made by NodeReference.assign if the request had none.
          // Callers need it for undeploy.
          message.reply(new JsonObject().putString("status", "OK").putString("id", info.id()));
        }
      }
    });
  }

  /**
   * Handles an undeploy request.
   * 
   * @param message
   *          The undeploy message.
   */
  private void doUndeploy(final Message<JsonObject> message) {
    // The lookup runs through three maps: deploymentInfo gives the info, deployments the node
    // address, nodes the NodeReference. Example: undeploying d1 twice; the first call releases it
    // and removes d1 from deployments, so the second fails the deployments check with Invalid
    // deployment ID.
    String id = getMandatoryString("id", message);
    if (deploymentInfo.containsKey(id)) {
      DeploymentInfo info = deploymentInfo.get(id);
      if (deployments.containsKey(info.id())) {
        String address = deployments.get(info.id());
        if (nodes.containsKey(address)) {
          // The reply waits for the node's answer to the release message.
          nodes.get(address).release(info, new Handler<AsyncResult<Void>>() {
            @Override
            public void handle(AsyncResult<Void> result) {
              if (result.succeeded()) {
                message.reply(new JsonObject().putString("status", "OK"));
              } else {
                sendError(message, result.cause().getMessage());
              }
            }
          });
        } else {
          sendError(message, "Malformed deployment context.");
        }
      } else {
        sendError(message, "Invalid deployment ID.");
      }
    } else {
      sendError(message, "Invalid deployment ID.");
    }
  }

  /**
   * Cluster reference.
   * 
   */
  private class ClusterReference implements Cluster {
    private String address;

    public ClusterReference(String address) {
      this.address = address;
    }

    @Override
    public String getAddress() {
      return address;
    }

    @Override
    public Set<Node> getNodes() {
      // Copies into a new set, so the caller gets a snapshot that later registrations or removals
      // do not change.
      Set<Node> nodeSet = new HashSet<>();
      for (String address : nodes.keySet()) {
        nodeSet.add(nodes.get(address));
      }
      return nodeSet;
    }

    @Override
    public Node getNode(String address) {
      if (nodes.containsKey(address)) {
        return nodes.get(address);
      }
      return null;
    }

    @Override
    public boolean hasNode(String address) {
      return nodes.containsKey(address);
    }
  }

  /**
   * Node reference.
   * 
   */
  private class NodeReference implements Node {
    private String address;
    /**
     * Deployment IDs, shared with the master's assignments map for this address.
     */
    private Set<String> assignments;

    public NodeReference(String address, Set<String> assignments) {
      this.address = address;
      this.assignments = assignments;
    }

    @Override
    public String getAddress() {
      return address;
    }

    @Override
    public Set<DeploymentInfo> getAssignments() {
      // Turns the stored IDs into infos through deploymentInfo, skipping any ID without an entry;
      // the result is a new set, so doReschedule iterates a snapshot.
      Set<DeploymentInfo> assigned = new HashSet<>();
      for (String deploymentId : assignments) {
        if (deploymentInfo.containsKey(deploymentId)) {
          assigned.add(deploymentInfo.get(deploymentId));
        }
      }
      return assigned;
    }

    /**
     * Assigns the given deployment to the node.
     */
    @Override
    public void assign(final DeploymentInfo info, Handler<AsyncResult<Void>> doneHandler) {
      final Future<Void> future = new DefaultFutureResult<Void>().setHandler(doneHandler);
      // The ID is made before the info is sent, so the node keeps the deployment under it.
      info.id();
      // toJson gives a copy, so adding action does not change the info stored in deploymentInfo.
      eb.send(address, info.toJson().putString("action", "assign"), new Handler<Message<JsonObject>>() {
        @Override
        public void handle(Message<JsonObject> message) {
          JsonObject body = message.body();
          // A null reply body counts as a failure. An "error" status is a failure carrying the
          // node's message, and anything else is success.
          if (body != null) {
            if ("error".equals(body.getString("status"))) {
              future.setFailure(new AssignmentException(body.getString("message")));
            } else {
              // The three records are written only after the node confirms, so a failed assign
              // leaves none behind.
              assignments.add(info.id());
              deployments.put(info.id(), address);
              deploymentInfo.put(info.id(), info);
              future.setResult(null);
            }
          } else {
            future.setFailure(new AssignmentException("Invalid node response."));
          }
        }
      });
    }

    /**
     * Fire and forget release.
     */
    @Override
    public void release(DeploymentInfo info) {
      if (assignments.contains(info.id())) {
        // Local records are dropped right after sending, without waiting for the node's answer.
        eb.send(address, info.toJson().putString("action", "release"));
        assignments.remove(info.id());
      }
      if (deployments.containsKey(info.id())) {
        deployments.remove(info.id());
      }
    }

    /**
     * Releases an existing deployment, waiting for a response from the node.
     */
    @Override
    public void release(final DeploymentInfo info, Handler<AsyncResult<Void>> doneHandler) {
      final Future<Void> future = new DefaultFutureResult<Void>().setHandler(doneHandler);
      // A deployment not in this node's set fails at once, and no message is sent.
      if (assignments.contains(info.id())) {
        eb.send(address, info.toJson().putString("action", "release"), new Handler<Message<JsonObject>>() {
          @Override
          public void handle(Message<JsonObject> message) {
            JsonObject body = message.body();
            // Unlike assign, a null reply body counts as success here and clears the records; only
            // an error status keeps them, so the release can be tried again.
            if (body != null) {
              if ("error".equals(body.getString("status"))) {
                future.setFailure(new AssignmentException(body.getString("message")));
              } else {
                assignments.remove(info.id());
                if (deployments.containsKey(info.id())) {
                  deployments.remove(info.id());
                }
                future.setResult(null);
              }
            } else {
              assignments.remove(info.id());
              if (deployments.containsKey(info.id())) {
                deployments.remove(info.id());
              }
              future.setResult(null);
            }
          }
        });
      } else {
        future.setFailure(new AssignmentException("Failed to release deployment. Invalid node deployment."));
      }
    }
  }

}
