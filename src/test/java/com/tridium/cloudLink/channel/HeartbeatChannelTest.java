/*
 * Extends CloudTryStationTestBase and starts a CloudTryStation in each test. One test sends a
 * heartbeat and waits until the cloud receives a message with SystemTime. The other sets a
 * threshold of one and stops the cloud's AMQP endpoint from replying, then runs the heartbeat
 * twice. The first timeout only marks the channel down; the second makes the transport reconnect,
 * which a connection callback counts.
 */
package com.tridium.cloudLink.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.baja.sys.BRelTime;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.transport.BAmqpTransport;
import com.tridium.cloudLink.transport.IConnectionCallback;

import example.CloudTryStation;
import example.CloudTryStationTestBase;

/** The heartbeat channel's heartbeat over the start's AMQP transport to the cloud stand-in, and its timeouts. */
class HeartbeatChannelTest
  extends CloudTryStationTestBase
{
  @Test
  void sendHeartbeatReachesTheCloud() throws Exception
  {
    BCloudConnectionService ccs = CloudTryStation.start(cloud, home);
    List<JSONObject> received = CloudTryStation.received(cloud);

    ((BHeartbeatChannel)ccs.getChannel("Heartbeat")).sendHeartbeat();

    CloudTryStation.await(() -> received.stream().anyMatch(m -> m.has("SystemTime")), "a heartbeat reaches the cloud");
  }

  @Test
  void timeoutsPastTheThresholdReconnectTheTransport() throws Exception
  {
    BCloudConnectionService ccs = CloudTryStation.start(cloud, home);
    BHeartbeatChannel heartbeat = (BHeartbeatChannel)ccs.getChannel("Heartbeat");
    heartbeat.setFrequency(BRelTime.makeMinutes(1));
    heartbeat.setTimeoutThreshold(1);
    // Counts onConnect calls. It is registered after start, so the station's first connection is
    // not counted.
    AtomicInteger connects = new AtomicInteger();
    ((BAmqpTransport)ccs.getTransport("AMQP")).addConnectionCallback(new IConnectionCallback()
    {
      @Override public void onConnect() { connects.incrementAndGet(); }
      @Override public void onDisconnect() {}
    });
    // From here on, heartbeats get no reply and time out.
    cloud.getAmqpEndpoint().setReplying(false);
    try
    {
      heartbeat.run();
      assertEquals(0, connects.get(), "one timeout is within the threshold");
      assertTrue(heartbeat.getStatus().isDown());
      heartbeat.run();
    }
    finally
    {
      // Replies are restored in finally, so the reconnect awaited below can succeed even if an
      // assertion above fails.
      cloud.getAmqpEndpoint().setReplying(true);
    }
    CloudTryStation.await(() -> connects.get() == 1, "the second timeout reconnects the transport");
  }
}
