package com.tridium.cloudLink.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.baja.sys.BString;
import javax.baja.sys.Sys;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.channel.BMessagingChannel;

import cloud.CloudStandIn;
import example.CloudTryStation;

/** The HTTP transport of the start against the cloud stand-in, and the statuses it retries. */
class HttpTransportTest
{
  @TempDir
  File home;

  private CloudStandIn cloud;
  private final PrintStream out = System.out;
  /** What the stand-in prints: one "<- METHOD path" line per request it gets. */
  private final List<String> printed = new CopyOnWriteArrayList<>();

  @BeforeEach
  void start() throws Exception
  {
    System.setOut(new PrintStream(out, true)
    {
      @Override
      public void println(String line)
      {
        printed.add(line);
        super.println(line);
      }
    });
    cloud = CloudStandIn.start(0, 0);
    CloudTryStation.startPointedAt(cloud, home);
  }

  @AfterEach
  void stop()
  {
    CloudTryStation.stop();
    cloud.stop();
    System.setOut(out);
  }

  private HttpRequestMessage post(String path, String certAlias) throws Exception
  {
    return new HttpRequestMessage.Builder(HttpRequestMessage.Method.POST, new URL("https://" + cloud.getApiHost() + path), new HashMap<>())
      .certAlias(certAlias).build();
  }

  private IMessageResponse send(HttpRequestMessage request) throws Exception
  {
    BCloudConnectionService ccs = (BCloudConnectionService)Sys.getService(BCloudConnectionService.TYPE);
    return ((BMessagingChannel)ccs.getChannel("Messaging")).sendAsync("HTTP", request).get(20, TimeUnit.SECONDS);
  }

  private long requests(String path)
  {
    return printed.stream().filter(l -> l.startsWith("[cloud api] <- POST " + path + " ")).count();
  }

  @Test
  void sendsWithTheClientCertificateAliasAndDropsItsClientOnCertificateUpdate() throws Exception
  {
    // the stand-in answers with connections for the system its client certificate names (the web server's: CN=localhost)
    HttpResponseMessage response = (HttpResponseMessage)send(post("/api/v2/systems/connections", "default"));

    assertEquals(200, response.getStatusCode());
    assertEquals("localhost", new JSONArray(response.getBodyAsString()).getJSONObject(0).getString("UserName"));
    BHttpTransport http = (BHttpTransport)((BCloudConnectionService)Sys.getService(BCloudConnectionService.TYPE)).getTransport("HTTP");
    assertTrue(http.certificateUpdate(BString.make("default")).getBoolean(), "the client of the alias was cached");
    assertFalse(http.certificateUpdate(BString.make("default")).getBoolean());
  }

  @Test
  void aNon2xxAnswerIsAnHttpStatusExceptionRetriedUnless304404Or418() throws Exception
  {
    ExecutionException notFound = assertThrows(ExecutionException.class,
      () -> send(post("/no/such/path", null)));
    HttpStatusException e = assertInstanceOf(HttpStatusException.class, notFound.getCause());
    assertEquals(404, e.getStatusCode());
    assertEquals("no such path: POST /no/such/path", e.getMessage());
    assertEquals(1, requests("/no/such/path"), "404 is not retried");

    // without a client certificate the connections call is refused: 401, sent again messageRetries (2) times
    ExecutionException refused = assertThrows(ExecutionException.class,
      () -> send(post("/api/v2/systems/connections", null)));
    assertEquals(401, ((HttpStatusException)refused.getCause()).getStatusCode());
    assertEquals(3, requests("/api/v2/systems/connections"));
  }
}
