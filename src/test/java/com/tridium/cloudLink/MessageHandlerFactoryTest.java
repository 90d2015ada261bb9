package com.tridium.cloudLink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import javax.baja.sys.PastLicenceCheck;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.cloudLink.channel.BPointsChannel;
import com.tridium.cloudLink.msg.ISendPointValuesHandler;

import example.StationBuilder;

/** The message handlers a channel's config gets through the service, by platform and transport. */
class MessageHandlerFactoryTest
{
  @TempDir
  File home;

  @AfterEach
  void stop()
  {
    Sys.stopStation();
  }

  private static BCloudConnectionService ccs()
  {
    return (BCloudConnectionService)Sys.getService(BCloudConnectionService.TYPE);
  }

  /** The start on the Forge platform (its setting): its points channel holds the Forge point config. */
  private BPointsChannel startForgeWithPointsChannel()
  {
    System.setProperty("cloud.platform", "Forge");
    try
    {
      PastLicenceCheck.startStation(StationBuilder.build(), home);
    }
    finally
    {
      System.clearProperty("cloud.platform");
    }
    return (BPointsChannel)ccs().getChannel("Point");
  }

  @Test
  void aHandlerTheFactoryDoesNotRegisterIsUnsupported()
  {
    BPointsChannel points = startForgeWithPointsChannel();
    BAbstractCloudLinkHandlerFactory http = ccs().getMessageHandlerFactory("Forge", "HTTP").orElseThrow();

    UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class,
      () -> http.getMessageHandler(ISendPointValuesHandler.class, points.getChannelConfig()));

    assertEquals("Encoder of type com.tridium.cloudLink.msg.ISendPointValuesHandler not registered for platform Forge and transport HTTP",
      e.getMessage());
  }
}
