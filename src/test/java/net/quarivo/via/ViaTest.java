/*
 * Runs a master and supervisor nodes inside one embedded platform and drives them through JSON
 * messages on its event bus. setUp creates the platform and collects every message TestVerticle
 * publishes to "via.test" into a queue. The helpers block on queues for up to 10 seconds, which
 * turns asynchronous deploy results and replies into plain return values. Each test deploys the
 * master first, then its nodes, sends actions to "via.cluster" or a node address, and checks the
 * replies and the order of started and stopped events.
 */
package net.quarivo.via;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.quarivo.via.heartbeat.DefaultHeartbeatEmitter;
import net.quarivo.via.heartbeat.DefaultHeartbeatMonitor;
import net.quarivo.via.scheduler.Scheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.vertx.java.core.AsyncResult;
import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.EventBus;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.impl.DefaultFutureResult;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.platform.PlatformLocator;
import org.vertx.java.platform.PlatformManager;

/**
 * The master and its nodes in one embedded platform, driven by messages on its event bus.
 */
public class ViaTest {
  private PlatformManager platform;
  private EventBus eb;
  /**
   * Filled on an event bus thread and drained on the test thread, oldest event first, by event().
   */
  private final BlockingQueue<JsonObject> events = new LinkedBlockingQueue<>();

  @Before
  public void setUp() {
    // Set before the platform manager is created, so the test module net.quarivo~testmod~1.0 is
    // looked up under the test resources.
    System.setProperty("vertx.mods", "src/test/resources/mods");
    platform = PlatformLocator.factory.createPlatformManager();
    eb = platform.vertx().eventBus();
    // Registered before any deployment, so no started event can be published before someone is
    // listening.
    eb.registerHandler("via.test", new Handler<Message<JsonObject>>() {
      @Override
      public void handle(Message<JsonObject> message) {
        events.add(message.body());
      }
    });
  }

  @After
  public void tearDown() {
    // Stopping the platform removes this test's master and nodes before the next test creates a
    // new platform.
    platform.stop();
  }

  private String start(String main, JsonObject config) throws Exception {
    final BlockingQueue<AsyncResult<String>> result = new LinkedBlockingQueue<>();
    // Deploys one instance with no extra classpath URLs; the result comes back on another thread,
    // hence the queue.
    platform.deployVerticle(main, config, new URL[0], 1, null, new Handler<AsyncResult<String>>() {
      @Override
      public void handle(AsyncResult<String> event) {
        result.add(event);
      }
    });
    // poll returns null after 10 seconds, so a deployment that never reports fails at the next
    // line with an exception instead of hanging.
    AsyncResult<String> deployed = result.poll(10, TimeUnit.SECONDS);
    assertTrue(deployed.succeeded());
    // The deployment ID is what platform.undeploy later needs to take a node down.
    return deployed.result();
  }

  private String startNode(String address) throws Exception {
    // The node's event bus address comes from its "address" config, which is why tests can send
    // releases straight to "node1".
    return start(Supervisor.class.getName(), new JsonObject().putString("address", address));
  }

  private Object send(String address, JsonObject message) throws Exception {
    final BlockingQueue<Object> reply = new LinkedBlockingQueue<>();
    eb.send(address, message, new Handler<Message<Object>>() {
      @Override
      public void handle(Message<Object> message) {
        reply.add(message.body());
      }
    });
    // Null when nothing replies within 10 seconds; callers cast and read it, so a missing reply
    // fails the test.
    return reply.poll(10, TimeUnit.SECONDS);
  }

  private JsonObject deploy(JsonObject message) throws Exception {
    // The action is put into the caller's object itself, not into a copy.
    return (JsonObject) send("via.cluster", message.putString("action", "deploy"));
  }

  /**
   * The "n" value in the config shows which deployment a started event belongs to.
   */
  private JsonObject verticle(int n) {
    return new JsonObject().putString("type", "verticle").putString("main", TestVerticle.class.getName())
        .putObject("config", new JsonObject().putNumber("n", n));
  }

  /**
   * Only the next event is checked, so events arriving in a different order fail the test.
   */
  private JsonObject event(String name) throws Exception {
    JsonObject event = events.poll(10, TimeUnit.SECONDS);
    assertNotNull("no " + name + " event", event);
    assertEquals(name, event.getString("event"));
    return event;
  }

  @Test
  public void nodeRegistersAndRunsADeployedVerticle() throws Exception {
    start(Master.class.getName(), new JsonObject());
    startNode("node1");
    JsonObject reply = deploy(verticle(1).putNumber("instances", 1));
    assertEquals("OK", reply.getString("status"));
    assertNotNull(reply.getString("id"));
    JsonObject started = event("started");
    assertEquals(1, (int) started.getObject("config").getInteger("n"));
    // A plain verticle deployment is expected to run off the worker pool.
    assertEquals(false, started.getBoolean("worker"));
  }

  @Test
  public void workerVerticleRunsAsWorker() throws Exception {
    start(Master.class.getName(), new JsonObject());
    startNode("node1");
    assertEquals("OK", deploy(verticle(1).putBoolean("worker", true).putBoolean("multi", true)).getString("status"));
    assertEquals(true, event("started").getBoolean("worker"));
  }

  @Test
  public void moduleRunsOnANode() throws Exception {
    start(Master.class.getName(), new JsonObject());
    startNode("node1");
    JsonObject module = new JsonObject().putString("type", "module").putString("module", "net.quarivo~testmod~1.0");
    assertEquals("OK", deploy(module.putObject("config", new JsonObject().putNumber("n", 6))).getString("status"));
    assertEquals(6, (int) event("started").getObject("config").getInteger("n"));
  }

  @Test
  public void deployWithNoNodeIsAnError() throws Exception {
    start(Master.class.getName(), new JsonObject());
    JsonObject reply = deploy(verticle(1));
    assertEquals("error", reply.getString("status"));
  }

  private JsonObject release(String id) {
    return new JsonObject().putString("action", "release").putString("type", "verticle").putString("id", id);
  }

  @Test
  public void deploymentsSpreadOverNodesAndNodesReleaseTheirOwn() throws Exception {
    start(Master.class.getName(), new JsonObject());
    startNode("node1");
    startNode("node2");
    String id1 = deploy(verticle(1)).getString("id");
    String id2 = deploy(verticle(2)).getString("id");
    // Which node holds id1 is not known in advance, so a release on node1 is tried and its status
    // tells where id1 was. The later steps rely on the two deployments sitting on different nodes.
    boolean firstOnNode1 = "OK".equals(((JsonObject) send("node1", release(id1))).getString("status"));
    // A node refuses to release a deployment it does not hold.
    JsonObject refused = (JsonObject) send(firstOnNode1 ? "node1" : "node2", release(id2));
    assertEquals("Invalid deployment.", refused.getString("message"));
    assertEquals("OK", ((JsonObject) send(firstOnNode1 ? "node2" : "node1", release(id2))).getString("status"));
  }

  @Test
  public void undeployStopsTheDeploymentOnce() throws Exception {
    start(Master.class.getName(), new JsonObject());
    startNode("node1");
    String id = deploy(verticle(1)).getString("id");
    event("started");
    JsonObject undeploy = new JsonObject().putString("action", "undeploy").putString("id", id);
    assertEquals("OK", ((JsonObject) send("via.cluster", undeploy)).getString("status"));
    event("stopped");
    // The ID is gone after the first undeploy, so repeating it is refused.
    assertEquals("Invalid deployment ID.", ((JsonObject) send("via.cluster", undeploy)).getString("message"));
  }

  @Test
  public void deploymentFailingOnTheNodeIsAnError() throws Exception {
    start(Master.class.getName(), new JsonObject());
    startNode("node1");
    JsonObject reply = deploy(new JsonObject().putString("type", "module").putString("module", "net.quarivo~nosuch~1.0"));
    assertEquals("error", reply.getString("status"));
    // The error message names the module that could not be deployed.
    assertTrue(reply.getString("message").contains("net.quarivo~nosuch~1.0"));
  }

  @Test
  public void lostNodeIsDroppedAndItsDeploymentMoves() throws Exception {
    start(Master.class.getName(), new JsonObject());
    String node1 = startNode("node1");
    startNode("node2");
    deploy(verticle(1));
    deploy(verticle(2));
    event("started");
    event("started");
    // Undeploying node1's supervisor stops its heartbeats and its verticle. The monitor checks
    // every 1000 ms against a 3000 ms timeout, so the loss shows within about 4 seconds, well
    // inside the 10-second wait for the moved deployment's started event.
    platform.undeploy(node1, null);
    event("stopped");
    event("started");
    JsonObject unregister = new JsonObject().putString("action", "unregister").putString("address", "node1");
    // The false reply shows that node1 is no longer registered.
    assertEquals(false, send("via.cluster", unregister));
  }

  @Test
  public void unregisteredNodeIsDroppedAndItsDeploymentMoves() throws Exception {
    start(Master.class.getName(), new JsonObject());
    startNode("node1");
    startNode("node2");
    deploy(verticle(1));
    deploy(verticle(2));
    event("started");
    event("started");
    JsonObject node = new JsonObject().putString("address", "node1");
    // The first unregister replies true and moves node1's deployment, which is the started event
    // awaited next.
    assertEquals(true, send("via.cluster", node.copy().putString("action", "unregister")));
    event("started");
    assertEquals(false, send("via.cluster", node.copy().putString("action", "unregister")));
    // Registering again replies with a String rather than a Boolean.
    assertTrue(send("via.cluster", node.copy().putString("action", "register")) instanceof String);
  }

  @Test
  public void nodeRegisteringAgainIsNotDroppedByItsOldMonitor() throws Exception {
    start(Master.class.getName(), new JsonObject());
    // This registration is made before the node itself starts, with nothing sending heartbeats
    // yet.
    send("via.cluster", new JsonObject().putString("action", "register").putString("address", "node1"));
    startNode("node1");
    // Sleeps 3000 + 2000 = 5000 ms, past the timeout plus two check intervals, so a monitor from
    // the first registration would have fired by now.
    Thread.sleep(DefaultHeartbeatMonitor.TIMEOUT + 2 * DefaultHeartbeatEmitter.INTERVAL);
    assertEquals("OK", deploy(verticle(1)).getString("status"));
  }

  @Test
  public void wrongActionIsRefused() throws Exception {
    start(Master.class.getName(), new JsonObject());
    startNode("node1");
    JsonObject wrong = new JsonObject().putString("action", "bogus");
    assertEquals("Invalid action.", ((JsonObject) send("via.cluster", wrong)).getString("message"));
    // Both the master and a node answer an unknown action with the same message.
    assertEquals("Invalid action.", ((JsonObject) send("node1", wrong)).getString("message"));
  }

  /**
   * A scheduler that refuses every deployment, named by the master's "scheduler" config.
   */
  public static class RefusingScheduler implements Scheduler {
    @Override
    public void schedule(DeploymentInfo info, Cluster cluster, Handler<AsyncResult<Void>> doneHandler) {
      // The message is built from the deployment type, so a verticle yields "Refused verticle.".
      new DefaultFutureResult<Void>(new ViaException("Refused " + info.type() + ".")).setHandler(doneHandler);
    }
  }

  @Test
  public void configuredSchedulerSchedules() throws Exception {
    // The master takes its scheduler as a class name in its "scheduler" config.
    start(Master.class.getName(), new JsonObject().putString("scheduler", RefusingScheduler.class.getName()));
    startNode("node1");
    assertEquals("Refused verticle.", deploy(verticle(1)).getString("message"));
  }

  @Test
  public void deploymentInfoFromJsonFollowsTypeAndWorker() {
    JsonObject verticle = new JsonObject().putString("type", "verticle");
    // fromJson chooses the class from "type", and for verticles also from "worker".
    assertTrue(JsonDeploymentInfo.fromJson(new JsonObject().putString("type", "module")) instanceof ModuleDeploymentInfo);
    assertFalse(JsonDeploymentInfo.fromJson(verticle.copy()) instanceof WorkerVerticleDeploymentInfo);
    assertTrue(JsonDeploymentInfo.fromJson(verticle.copy()) instanceof VerticleDeploymentInfo);
    // The earlier calls got copies, so adding "worker" here does not change what they were given.
    assertTrue(JsonDeploymentInfo.fromJson(verticle.putBoolean("worker", true)) instanceof WorkerVerticleDeploymentInfo);
    // An unknown type gives null rather than an exception.
    assertNull(JsonDeploymentInfo.fromJson(new JsonObject().putString("type", "other")));
  }

}
