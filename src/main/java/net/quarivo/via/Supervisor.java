/*
 * Runs on each node: it listens on its own address, registers that address with the master, and
 * sends heartbeats to the address the master replies with. The master's assign and release
 * messages arrive in handle. Assign deploys a module, verticle or worker verticle through the
 * container, and release undeploys it. deploymentIds links each cluster deployment ID from the
 * message to the ID the container returned, and a later release uses that link to find what to
 * undeploy.
 */
package net.quarivo.via;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.quarivo.via.heartbeat.DefaultHeartbeatEmitter;
import net.quarivo.via.heartbeat.HeartbeatEmitter;

import org.vertx.java.busmods.BusModBase;
import org.vertx.java.core.AsyncResult;
import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;

public class Supervisor extends BusModBase implements Handler<Message<JsonObject>> {
  private String address;
  private String clusterAddress;
  private static final String DEFAULT_CLUSTER = "via.cluster";
  private String heartbeatAddress;
  private HeartbeatEmitter heartbeat;
  /**
   * Cluster deployment ID to container deployment ID; filled when a deploy succeeds and cleared
   * when its undeploy succeeds.
   */
  private Map<String, String> deploymentIds = new HashMap<>();

  @Override
  public void start() {
    super.start();
    // Without an "address" setting the node takes a random UUID address, which differs on each
    // start.
    address = getOptionalStringConfig("address", UUID.randomUUID().toString());
    // Register the handler.
    eb.registerHandler(address, this);
    // Send a registration message to the master.
    clusterAddress = getOptionalStringConfig("cluster", DEFAULT_CLUSTER);
    // Registration is sent only after the handler is in place, since the master may send assign
    // messages as soon as it knows the address. The reply body is the heartbeat address; a null
    // body starts no emitter.
    eb.send(clusterAddress, new JsonObject().putString("action", "register").putString("address", address), new Handler<Message<String>>() {
      @Override
      public void handle(Message<String> message) {
        heartbeatAddress = message.body();
        if (heartbeatAddress != null) {
          heartbeat = new DefaultHeartbeatEmitter(heartbeatAddress, vertx);
          heartbeat.start();
        }
      }
    });
  }

  @Override
  public void handle(Message<JsonObject> message) {
    String action = getMandatoryString("action", message);
    // getMandatoryString has already sent the error reply.
    if (action == null) {
      return;
    }
    // Unknown actions get an error reply, which carries the "error" status that Master's
    // NodeReference reads as a failure.
    switch (action) {
      case "assign":
        doAssign(message);
        break;
      case "release":
        doRelease(message);
        break;
      default:
        sendError(message, "Invalid action.");
        break;
    }
  }

  private void doAssign(Message<JsonObject> message) {
    // The body is parsed here only to dispatch; each doAssign method parses it again as its own
    // subtype.
    DeploymentInfo info = JsonDeploymentInfo.fromJson(message.body());
    switch (info.type()) {
      case DeploymentInfo.MODULE:
        doAssignModule(message);
        break;
      case DeploymentInfo.VERTICLE:
        // For this type fromJson returned a verticle subtype, so the cast holds; isWorker reads
        // the same flag that chose between the worker and plain subtypes.
        VerticleDeploymentInfo verticleInfo = (VerticleDeploymentInfo) info;
        if (!verticleInfo.isWorker()) {
          doAssignVerticle(message);
        } else {
          doAssignWorkerVerticle(message);
        }
        break;
      default:
        sendError(message, "Invalid assignment type.");
        break;
    }
  }

  private void doAssignModule(final Message<JsonObject> message) {
    // The cast holds because doAssign routes only module bodies here.
    final ModuleDeploymentInfo info = (ModuleDeploymentInfo) JsonDeploymentInfo.fromJson(message.body());
    container.deployModule(info.module(), info.config(), info.instances(), new Handler<AsyncResult<String>>() {
      @Override
      public void handle(AsyncResult<String> result) {
        if (result.failed()) {
          sendError(message, result.cause().getMessage());
        } else {
          // info.id() reads the id the master put in the message; storing the container's ID under
          // it lets doReleaseModule find the deployment.
          deploymentIds.put(info.id(), result.result());
          message.reply(new JsonObject().putString("status", "OK"));
        }
      }
    });
  }

  private void doAssignVerticle(final Message<JsonObject> message) {
    // Same flow as doAssignModule, with the verticle's main as the thing to deploy.
    final VerticleDeploymentInfo info = (VerticleDeploymentInfo) JsonDeploymentInfo.fromJson(message.body());
    container.deployVerticle(info.main(), info.config(), info.instances(), new Handler<AsyncResult<String>>() {
      @Override
      public void handle(AsyncResult<String> result) {
        if (result.failed()) {
          sendError(message, result.cause().getMessage());
        } else {
          deploymentIds.put(info.id(), result.result());
          message.reply(new JsonObject().putString("status", "OK"));
        }
      }
    });
  }

  private void doAssignWorkerVerticle(final Message<JsonObject> message) {
    // fromJson returns the worker subtype when worker is true, and only that case is routed here.
    final WorkerVerticleDeploymentInfo info = (WorkerVerticleDeploymentInfo) JsonDeploymentInfo
        .fromJson(message.body());
    // The multi flag, false if absent, is passed as the multi-threaded argument.
    container.deployWorkerVerticle(info.main(), info.config(), info.instances(), info.isMultiThreaded(),
        new Handler<AsyncResult<String>>() {
          @Override
          public void handle(AsyncResult<String> result) {
            if (result.failed()) {
              sendError(message, result.cause().getMessage());
            } else {
              deploymentIds.put(info.id(), result.result());
              message.reply(new JsonObject().putString("status", "OK"));
            }
          }
        });
  }

  /**
   * Handles a deployment release.
   * 
   * @param message
   *          The release message.
   */
  private void doRelease(final Message<JsonObject> message) {
    // Worker verticles also take the verticle branch, since the release only needs the container
    // ID recorded at assign.
    DeploymentInfo info = JsonDeploymentInfo.fromJson(message.body());
    switch (info.type()) {
      case DeploymentInfo.MODULE:
        doReleaseModule(message);
        break;
      case DeploymentInfo.VERTICLE:
        doReleaseVerticle(message);
        break;
      default:
        sendError(message, "Invalid assignment type.");
        break;
    }
  }

  /**
   * Releases a module deployment.
   * 
   * @param message
   *          The release message.
   */
  private void doReleaseModule(final Message<JsonObject> message) {
    final DeploymentInfo info = JsonDeploymentInfo.fromJson(message.body());
    // The message's id must match one recorded at assign; a body without an id would get a fresh
    // random one from id() and match nothing.
    if (deploymentIds.containsKey(info.id())) {
      String deploymentId = deploymentIds.get(info.id());
      container.undeployModule(deploymentId, new Handler<AsyncResult<Void>>() {
        @Override
        public void handle(AsyncResult<Void> result) {
          if (result.failed()) {
            sendError(message, result.cause().getMessage());
          } else {
            // The mapping is removed only after the container confirms, so a failed undeploy can
            // be retried with the same id.
            deploymentIds.remove(info.id());
            message.reply(new JsonObject().putString("status", "OK"));
          }
        }
      });
    } else {
      sendError(message, "Invalid deployment.");
    }
  }

  /**
   * Releases a verticle deployment.
   * 
   * @param message
   *          The release message.
   */
  private void doReleaseVerticle(final Message<JsonObject> message) {
    final DeploymentInfo info = JsonDeploymentInfo.fromJson(message.body());
    // Same lookup as doReleaseModule; an unknown id gets Invalid deployment, which the master's
    // release handler turns into a failure.
    if (deploymentIds.containsKey(info.id())) {
      String deploymentId = deploymentIds.get(info.id());
      container.undeployVerticle(deploymentId, new Handler<AsyncResult<Void>>() {
        @Override
        public void handle(AsyncResult<Void> result) {
          if (result.failed()) {
            sendError(message, result.cause().getMessage());
          } else {
            deploymentIds.remove(info.id());
            message.reply(new JsonObject().putString("status", "OK"));
          }
        }
      });
    } else {
      sendError(message, "Invalid deployment.");
    }
  }

}
