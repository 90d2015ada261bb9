/*
 * Starts a CloudStandIn whose AMQP endpoint adds every message from the station to received,
 * starts the station pointed at it, registers the RpkAuthenticator and reconnects AMQP. Commands
 * are then sent from the cloud as JSON. When a command is accepted or refused the station replies
 * with a ResponseCode message, and a run command is reported by Events whose TargetId is the
 * command id and which carry status codes. The test sends a write, a read, a failing write and a
 * timed-out read, then reads with tokens checked through a JWKS trust mapping, a bad token, a
 * disabled command and a disabled channel, and checks the resulting sequence of response codes.
 */
package com.tridium.cloudLink.forge.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.baja.control.BNumericWritable;
import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.user.BUserService;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.authn.BAuthenticationService;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.channel.BCommandsChannel;
import com.tridium.cloudLink.forge.auth.BRpkAuthenticator;
import com.tridium.cloudLink.security.BCloudAuthenticationScheme;
import com.tridium.cloudLink.security.BJwksTrustMapping;
import com.tridium.cloudLink.transport.BAmqpTransport;

import cloud.CloudStandIn;
import example.CloudTryStation;

/** Commands sent by the cloud stand-in run on the start's station through the commands channel. */
class ForgeCommandContainerTest
{
  @TempDir
  File home;

  private CloudStandIn cloud;
  /**
   * A CopyOnWriteArrayList lets the test thread stream over the messages while the endpoint's
   * listener keeps adding to them.
   */
  private final List<JSONObject> received = new CopyOnWriteArrayList<>();

  @AfterEach
  void stop()
  {
    CloudTryStation.stop();
    // cloud is null if the test failed before starting it.
    if (cloud != null) cloud.stop();
  }

  private static void await(BooleanSupplier condition) throws InterruptedException
  {
    CloudTryStation.await(15_000, condition, "the condition");
  }

  /** Sends a system command from the app "cloud-stand-in" (with a token unless null) and returns its id. */
  private String command(String name, JSONObject payload, String token) throws Exception
  {
    JSONObject command = new JSONObject().put("Command", name).put("CallingIdentity", "cloud-stand-in")
      .put("CommandParameters", new JSONObject().put("CommandPayload", payload));
    // Without a token the command has no Token field at all.
    if (token != null) command.put("Token", token);
    return cloud.command(command);
  }

  private String read(String token) throws Exception
  {
    return command("CloudPointReadCommand", new JSONObject().put("PointId", "slot:/Points/SupplyTemp"), token);
  }

  /** The status codes of the command events the cloud received for a command, in order. */
  private List<String> statuses(String commandId)
  {
    // The status is the Value of the third BodyProperties entry of each matching event, such as
    // "200" and then "110" for a successful write.
    return events(commandId).stream().map(e -> e.getJSONArray("BodyProperties")).map(p -> p.getJSONObject(2).getString("Value"))
      .collect(Collectors.toList());
  }

  private List<JSONObject> events(String commandId)
  {
    // Only the first event of each Events array is used, and it must have a TargetId equal to the
    // command id.
    return received.stream().filter(j -> j.has("Events")).map(j -> j.getJSONArray("Events").getJSONObject(0))
      .filter(e -> commandId.equals(e.optString("TargetId"))).collect(Collectors.toList());
  }

  /** The response codes of the command responses (queued, or refused) the cloud received. */
  private List<Integer> responses()
  {
    // Every ResponseCode message counts, whatever command it answers, so the list grows by one for
    // each command sent: eight in all by the end.
    return received.stream().filter(j -> j.has("ResponseCode")).map(j -> j.getInt("ResponseCode")).collect(Collectors.toList());
  }

  @Test
  void commandsFromTheCloudAreAuthenticatedQueuedRunAndAnswered() throws Exception
  {
    cloud = CloudStandIn.start(0, 0);
    cloud.getAmqpEndpoint().setMessageListener((device, json) -> received.add(json));
    CloudTryStation.startPointedAt(cloud, home);
    BCloudConnectionService ccs = (BCloudConnectionService)Sys.getService(BCloudConnectionService.TYPE);
    // the start's commands name the cloud's app; the user's part: the cloud user's permissions
    BCommandsChannel channel = (BCommandsChannel)ccs.getChannel("Command");
    BForgeCommandContainer commands = (BForgeCommandContainer)channel.getCommands();
    // All permissions for cloudUser, so no command is refused for lack of the user's rights.
    BUserService.getService().getUser("cloudUser").setPermissions(BPermissions.all);
    BRpkAuthenticator rpk = (BRpkAuthenticator)ccs.getAuthenticator("RpkAuthenticator");
    rpk.setSystemOwnershipCode("OWNER-1");
    rpk.startRegistration();
    // await calls approve again until it returns true.
    await(() -> cloud.approve("OWNER-1"));
    await(rpk::canAuthenticate);
    ((BAmqpTransport)ccs.getTransport("AMQP")).reconnect();
    // A Commands message from the station shows the AMQP connection is up before any command is
    // sent.
    await(() -> received.stream().anyMatch(j -> j.has("Commands")));

    JSONObject write = new JSONObject().put("PointId", "slot:/Points/SupplyTemp").put("Value", 30).put("Priority", 8);
    String written = command("CloudPointWriteCommand", write, null);
    await(() -> statuses(written).contains("110"));
    // 200 is the write's result and 110 marks the command as done, in that order.
    assertEquals(List.of("200", "110"), statuses(written), "the write's result, then done");
    BNumericWritable point = (BNumericWritable)BOrd.make("station:|slot:/Points/SupplyTemp").get();
    assertEquals("30.0", point.getStatusValue().getValueValue().toString());

    String read = read(null);
    await(() -> statuses(read).contains("110"));
    // The body's Value is itself a JSON string, keyed by point id, whose Value is the point's
    // value after the write, 30.0.
    JSONObject body = new JSONObject(events(read).get(0).getJSONObject("Body").getString("Value"));
    assertEquals("30.0", body.getJSONObject("slot:/Points/SupplyTemp").getString("Value"));

    String failing = command("CloudPointWriteCommand", new JSONObject().put("PointId", "slot:/Points/SupplyTemp"), null);
    // A write with no Value fails, reported with status 120.
    await(() -> statuses(failing).contains("120"));
    // With a zero timeout, any command that does not finish at once times out.
    channel.setCommandTimeout(BRelTime.make(0));
    synchronized (point.getStatusValue()) // the late read waits for the value, so it ends after the timeout
    {
      String late = read(null);
      // The wait runs inside the synchronized block, so the read stays blocked until status 130,
      // the timeout, has arrived.
      await(() -> statuses(late).contains("130"));
    }
    // Restored so that the later commands have time to run.
    channel.setCommandTimeout(BRelTime.makeMinutes(1));

    // the app's tokens, verified with the cloud's keys
    BJwksTrustMapping trust = new BJwksTrustMapping();
    trust.setAppId("cloud-stand-in");
    // The JWKS endpoint is on the cloud's API host, so tokens are verified with the cloud's keys.
    trust.setJwksEndpoint("https://" + cloud.getApiHost() + "/api/v1/jwks");
    ((BCloudAuthenticationScheme)((BAuthenticationService)Sys.getService(BAuthenticationService.TYPE)).getAuthenticationSchemes()
      .get("cloudAuthenticationScheme")).getTrustManager().add("standIn", trust);
    // A token accepted through the trust mapping gives the normal 200 and then 110 events.
    String signed = read("jwt");
    await(() -> statuses(signed).contains("110"));
    assertEquals("200", statuses(signed).get(0));
    // A malformed token is refused with 401, the sixth response.
    read("not.a.token");
    await(() -> responses().size() == 6);
    ((BForgeReadPointSystemCommand)commands.get("PointRead")).setEnabled(false);
    read("jwt");
    await(() -> responses().size() == 7);
    // Disabling the whole channel refuses a write as well, also with 503.
    channel.setEnabled(false);
    command("CloudPointWriteCommand", write, "jwt");
    await(() -> responses().size() == 8);
    assertEquals(List.of(0, 0, 0, 0, 0, 401, 503, 503), responses(), "queued five times; a bad token; a disabled command; a disabled channel");
  }
}
