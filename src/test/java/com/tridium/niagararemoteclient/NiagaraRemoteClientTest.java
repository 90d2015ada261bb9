package com.tridium.niagararemoteclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.jupiter.api.Test;

/** The tunnel's backoff: a failed connect is tried again after about 5 s (20 % jitter). */
class NiagaraRemoteClientTest
{
  @Test
  void aFailedConnectIsRetriedAfterTheInitialBackoff() throws Exception
  {
    int closedPort;
    try (ServerSocket s = new ServerSocket(0))
    {
      closedPort = s.getLocalPort();
    }
    NiagaraRemoteClient client = new NiagaraRemoteClient(new WebSocketClient(new HttpClient(new SslContextFactory.Client())),
      "wss://127.0.0.1:" + closedPort + "/api/v1/nctunnel/", null, null, null);
    List<Long> failures = new CopyOnWriteArrayList<>();
    client.addStatusCallback(new NiagaraRemoteClient.StatusCallback()
    {
      public void connectionSuccess() {}
      public void connectionFailed(Throwable throwable) { failures.add(System.nanoTime()); }
      public void connectionClosed(String reason) {}
    });

    client.start();
    for (long end = System.currentTimeMillis() + 8_000; failures.size() < 2 && System.currentTimeMillis() < end; ) Thread.sleep(20);
    client.stop();

    assertEquals(2, failures.size());
    long gap = (failures.get(1) - failures.get(0)) / 1_000_000;
    assertTrue(gap >= 4_000 && gap <= 6_500, "second attempt after " + gap + " ms");
  }
}
