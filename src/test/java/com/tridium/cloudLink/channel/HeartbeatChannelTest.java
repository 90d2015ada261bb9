package com.tridium.cloudLink.channel;

import java.io.File;
import java.util.List;


import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.cloudLink.BCloudConnectionService;

import cloud.CloudStandIn;
import example.CloudTryStation;

/** J21: the heartbeat channel's heartbeat over the start's AMQP transport to the cloud stand-in. */
class HeartbeatChannelTest
{
  static CloudStandIn cloud;

  @TempDir
  File home;

  @BeforeAll
  static void startCloud() throws Exception
  {
    cloud = CloudStandIn.start(0, 0);
  }

  @AfterAll
  static void stopCloud()
  {
    cloud.stop();
  }

  @AfterEach
  void stop()
  {
    CloudTryStation.stop();
  }

  @Test
  void sendHeartbeatReachesTheCloud() throws Exception
  {
    BCloudConnectionService ccs = CloudTryStation.start(cloud, home);
    List<JSONObject> received = CloudTryStation.received(cloud);

    ((BHeartbeatChannel)ccs.getChannel("Heartbeat")).sendHeartbeat();

    CloudTryStation.await(() -> received.stream().anyMatch(m -> m.has("SystemTime")), "a heartbeat reaches the cloud");
  }
}
