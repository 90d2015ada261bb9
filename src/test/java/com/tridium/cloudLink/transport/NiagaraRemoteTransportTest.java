package com.tridium.cloudLink.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator;
import com.tridium.crypto.core.io.CoreCryptoManager;

import cloud.CloudStandIn;
import example.CloudTryStation;

/** The start's remote tunnel against the cloud stand-in, once the federated identity is registered. */
class NiagaraRemoteTransportTest
{
  @TempDir
  File home;

  private CloudStandIn cloud;
  private final PrintStream out = System.out;
  private final List<String> printed = new CopyOnWriteArrayList<>();

  @AfterEach
  void stop()
  {
    CloudTryStation.stop();
    cloud.stop();
    System.setOut(out);
  }

  private static void await(BooleanSupplier condition) throws InterruptedException
  {
    CloudTryStation.await(15_000, condition, "the condition");
  }

  @Test
  void theTunnelSaysHelloAndPipesPort443ToTheWebServerOnly() throws Exception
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
    BCloudConnectionService ccs = (BCloudConnectionService)Sys.getService(BCloudConnectionService.TYPE);
    BFederatedIdentityAuthenticator fedId = (BFederatedIdentityAuthenticator)ccs.getAuthenticator("FederatedIdentity");
    fedId.setDeviceUuidDelay(BRelTime.makeSeconds(1));
    fedId.startRegistration();
    await(() -> !cloud.getApi().pendingCodes().isEmpty());
    cloud.approve(cloud.getApi().pendingCodes().get(0));
    await(() -> fedId.getCertAlias() != null && fedId.getCertAlias().startsWith("FedId_"));

    BNiagaraRemoteTransport tunnel = (BNiagaraRemoteTransport)ccs.getTransport("NIAGARA_REMOTE");
    tunnel.reconnect().getFuture().orElseThrow().get(15, TimeUnit.SECONDS);

    X509Certificate web = CoreCryptoManager.get().getKeyStore().getCertificate("default");
    String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(web.getPublicKey().getEncoded()));
    await(() -> printed.stream().anyMatch(l -> l.endsWith("CLIENT_HELLO, version 3, web server certificate public key SHA-256 " + hash)));
    assertTrue(get(cloud.openTunnel(443)).contains("Station web server"));
    int refused = cloud.openTunnel(80);
    try (Socket s = new Socket("127.0.0.1", refused))
    {
      assertEquals(-1, s.getInputStream().read(), "port 80 is refused: the connection ends");
    }
    await(() -> printed.stream().anyMatch(l -> l.endsWith("STATUS REFUSED for channel 2")));
  }

  /** A GET of / over TLS through the local port (the station's web server certificate is self-signed). */
  private static String get(int port) throws Exception
  {
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(null, new TrustManager[] { new X509TrustManager()
    {
      public void checkClientTrusted(X509Certificate[] chain, String authType) {}
      public void checkServerTrusted(X509Certificate[] chain, String authType) {}
      public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    } }, null);
    try (SSLSocket s = (SSLSocket)tls.getSocketFactory().createSocket("127.0.0.1", port))
    {
      s.getOutputStream().write("GET / HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      InputStream in = s.getInputStream();
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    catch (IOException e)
    {
      throw new IOException("no answer through the tunnel", e);
    }
  }
}
