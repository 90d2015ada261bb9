package com.tridium.cloudLink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import javax.baja.sys.BStation;
import javax.baja.sys.PastLicenceCheck;
import javax.baja.sys.Sys;
import javax.baja.tagdictionary.BSmartTagDictionary;
import javax.baja.tagdictionary.BTagDictionaryService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator;
import com.tridium.cloudLink.forge.channel.BForgeChannelConfigFactory;
import com.tridium.nd.BNiagaraNetwork;

import example.StationBuilder;

/** The cloud connection service's start, as users start it and behind the licence check. */
class CloudConnectionServiceTest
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

  @Test
  void startedAsUsersStartItTheRefusedLicenceIsAFatalFault()
  {
    Sys.startStation(StationBuilder.build(), home);

    assertTrue(ccs().isFatalFault());
    assertTrue(ccs().getStatus().isFault());
    BTagDictionaryService tags = (BTagDictionaryService)Sys.getService(BTagDictionaryService.TYPE);
    assertFalse(tags.getTagDictionary("nc").isPresent(), "nothing past the check runs");
  }

  @Test
  void behindTheLicenceCheckTheServiceStarts()
  {
    PastLicenceCheck.startStation(StationBuilder.build(), home);
    AtomicInteger ready = new AtomicInteger();
    ccs().registerForConnectionServiceReady(ready::incrementAndGet);

    assertFalse(ccs().isFatalFault());
    BTagDictionaryService tags = (BTagDictionaryService)Sys.getService(BTagDictionaryService.TYPE);
    BSmartTagDictionary nc = (BSmartTagDictionary)tags.getTagDictionary("nc").orElseThrow();
    assertNotNull(nc.getTagDefinitions().get("dataType"));
    assertNotNull(nc.getTagDefinitions().get("telemetryId"));
    assertTrue(((BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE)).getPersistFetchedTags());
    assertInstanceOf(BForgeChannelConfigFactory.class, ccs().getChannelConfigFactory("Forge").orElseThrow());
    assertEquals(1, ready.get(), "a callback registered when ready runs at once");
  }

  @Test
  void platformTypeIsSetOnlyOnce()
  {
    PastLicenceCheck.startStation(StationBuilder.build(), home);

    ccs().setPlatformType("Forge");

    assertEquals("NCS", ccs().getPlatformType(), "the start's platform type stays");
  }

  @Test
  void aForgeStationWithAFederatedIdentityAuthenticatorMigratesToNcs()
  {
    BStation station = StationBuilder.build();
    BCloudConnectionService service = (BCloudConnectionService)station.get("Services").asComplex().get("CloudConnectionService");
    service.setPlatformType("Forge");
    assertInstanceOf(BFederatedIdentityAuthenticator.class, service.getAuthenticator("FederatedIdentity"));

    PastLicenceCheck.startStation(station, home);

    assertEquals("NCS", ccs().getPlatformType());
  }

  /** Without the NiagaraNetwork driver the start still sets up the tag dictionary and migrates. */
  @Test
  void withoutTheNiagaraNetworkTheStartSetsUpTheTagDictionaryAndMigrates()
  {
    BStation station = StationBuilder.build();
    station.get("Drivers").asComplex().remove("NiagaraNetwork");
    ((BCloudConnectionService)station.get("Services").asComplex().get("CloudConnectionService")).setPlatformType("Forge");

    PastLicenceCheck.startStation(station, home);

    BTagDictionaryService tags = (BTagDictionaryService)Sys.getService(BTagDictionaryService.TYPE);
    assertTrue(tags.getTagDictionary("nc").isPresent(), "the nc tag dictionary");
    assertEquals("NCS", ccs().getPlatformType());
  }
}
