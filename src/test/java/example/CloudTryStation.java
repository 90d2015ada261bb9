package example;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;

import org.json.JSONObject;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.forge.auth.BRpkAuthenticator;
import com.tridium.cloudLink.forge.auth.BSystemAuthenticationState;
import com.tridium.cloudLink.forge.auth.BSystemRegistrationState;
import com.tridium.cloudLink.transport.BAbstractConnectedTransport;
import com.tridium.cloudLink.transport.BAmqpTransport;
import com.tridium.cloudLink.transport.HttpResponseMessage;

import cloud.CloudStandIn;

/**
 * Test code only: the try station with its cloud parts pointed at a cloud stand-in, joined as a
 * user joins it: the RPK authenticator registered with an ownership code the cloud's person
 * approves, then the AMQP transport connected with the connection the authenticator fetched.
 */
public final class CloudTryStation
{
  private CloudTryStation() {}

  /** The cloud connection service of the started, registered and connected station. */
  public static BCloudConnectionService start(CloudStandIn cloud, File home) throws Exception
  {
    startPointedAt(cloud, home);
    BCloudConnectionService ccs = (BCloudConnectionService)Sys.getService(BCloudConnectionService.TYPE);
    BRpkAuthenticator rpk = (BRpkAuthenticator)ccs.getAuthenticator("RpkAuthenticator");
    rpk.setSystemOwnershipCode("OWN-TEST");
    rpk.startRegistration();
    await(() -> rpk.getRegistrationState().getOrdinal() != BSystemRegistrationState.UNREGISTERED, "the cloud answers the registration");
    if (!registered(rpk))
    {
      cloud.approve("OWN-TEST");
      rpk.startRegistration();
    }
    await(() -> registered(rpk) && rpk.getAuthenticationState().getOrdinal() == BSystemAuthenticationState.AUTHENTICATED,
      "the RPK authenticator authenticates");
    BAmqpTransport amqp = (BAmqpTransport)ccs.getTransport("AMQP");
    amqp.reconnect();
    // The status turns connected right before the connect callbacks run, so a callback added after
    // this wait is not called for this connect.
    String connected = Lexicon.make(BAbstractConnectedTransport.class).getText("transport.connected");
    await(() -> amqp.isConnected() && connected.equals(amqp.getStatusMessage()), "the AMQP transport connects");
    return ccs;
  }

  /** Starts the try station with its cloud parts pointed at the cloud stand-in, not registered or connected. */
  public static void startPointedAt(CloudStandIn cloud, File home) throws Exception
  {
    System.setProperty("cloud.endpoints", cloud.getEndpointsFile().getPath());
    TryStation.start(home);
  }

  /** Stops the station, the security manager and the setting. */
  public static void stop()
  {
    Sys.stopStation();
    System.setSecurityManager(null);
    System.clearProperty("cloud.endpoints");
  }

  private static boolean registered(BRpkAuthenticator rpk)
  {
    return rpk.getRegistrationState().getOrdinal() == BSystemRegistrationState.REGISTERED;
  }

  /** The JSON bodies of the device-to-cloud messages the stand-in gets from now on (it keeps handling them as before). */
  public static List<JSONObject> received(CloudStandIn cloud)
  {
    List<JSONObject> list = new CopyOnWriteArrayList<>();
    cloud.getAmqpEndpoint().setMessageListener((device, json) ->
    {
      list.add(json);
      cloud.getApi().noteMessage(device, json);
    });
    return list;
  }

  /** A 200 reply with the content type and body given, as the HTTP transport hands it on. */
  public static HttpResponseMessage reply(String contentType, String body) throws Exception
  {
    return new HttpResponseMessage(new Response.Builder().request(new Request.Builder().url("https://127.0.0.1/").build())
      .protocol(Protocol.HTTP_1_1).code(200).message("OK").header("Content-Type", contentType)
      .body(ResponseBody.create(body, null)).build());
  }

  /** Waits up to ten seconds for the condition. */
  public static void await(BooleanSupplier condition, String what) throws InterruptedException
  {
    await(10_000, condition, what);
  }

  /** Waits up to the milliseconds given for the condition. */
  public static void await(long millis, BooleanSupplier condition, String what) throws InterruptedException
  {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
      Thread.sleep(20);
    }
  }
}
