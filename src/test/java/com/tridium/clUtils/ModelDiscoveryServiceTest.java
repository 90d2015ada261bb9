/*
 * Starts a fresh station from StationBuilder in a temporary home for each test and stops it
 * afterwards. It runs the model discovery service's job and checks both the outcome and the
 * modelDiscoveryComplete topic. The zip written into the home holds one JSON entry per network,
 * device and point or history. Each entry's cloudId must match the id found on the live component.
 * A separate test checks which ords the service accepts as its model and creation files.
 */
package com.tridium.clUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipFile;

import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.PastLicenceCheck;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.json.JSONObject;

import example.StationBuilder;

/** Model discovery into file:^modelInfo.zip, and the rule for where the model file may be. */
class ModelDiscoveryServiceTest
{
  /**
   * JUnit gives each test a new empty directory, so modelInfo.zip from one test never reaches
   * another.
   */
  @TempDir
  File home;

  @AfterEach
  void stop()
  {
    // Each test starts its own station, so it must be stopped here for the next test's start to
    // succeed.
    Sys.stopStation();
  }

  private static BModelDiscoveryService service()
  {
    return (BModelDiscoveryService)Sys.getService(BModelDiscoveryService.TYPE);
  }

  /** The job the ord names, once it has ended. */
  private static BJob ended(BOrd jobOrd) throws InterruptedException
  {
    // The loop polls every 20 ms with a 20-second deadline. It returns the job even if it has not
    // finished, so a stuck job fails the state assertion instead of hanging the test.
    BJob job = (BJob)jobOrd.get();
    for (long end = System.currentTimeMillis() + 20000; !job.getJobState().isComplete() && System.currentTimeMillis() < end; )
    {
      Thread.sleep(20);
    }
    return job;
  }

  private static JSONObject entry(ZipFile zip, String name) throws Exception
  {
    // getEntry returns null for a missing name, so an absent entry makes this throw rather than
    // return an empty object.
    return DiscoveryUtils.readJSONObject(zip.getInputStream(zip.getEntry(name)));
  }

  private static String cloudIdOf(String slotPath)
  {
    // A component without a cloud id makes orElseThrow throw, failing the test at the lookup
    // rather than at a string comparison.
    return DiscoveryTagUtils.getCloudId((BComponent)BOrd.make("station:|slot:" + slotPath).get()).orElseThrow().toString();
  }

  /** Counts the service's modelDiscoveryComplete firings from now on. */
  private AtomicInteger completions()
  {
    AtomicInteger complete = new AtomicInteger();
    // Only TOPIC_FIRED events for modelDiscoveryComplete are counted. The subscription must be
    // made before discoverModel() so a fast job's firing is not missed.
    Subscriber.make(e -> {
      if (e.getId() == BComponentEvent.TOPIC_FIRED && e.getSlot() == BModelDiscoveryService.modelDiscoveryComplete) complete.incrementAndGet();
    }).subscribe(service());
    return complete;
  }

  @Test
  void discoverModelWritesTheStartsNetworksIntoTheModelFileAndFiresComplete() throws Exception
  {
    // The start as users start it: model discovery does not need the cloud connection service.
    Sys.startStation(StationBuilder.build(), home);
    AtomicInteger complete = completions();

    BJob job = ended(service().discoverModel());

    assertEquals(BJobState.success, job.getJobState());
    // Exactly one firing is expected per run, not merely at least one.
    assertEquals(1, complete.get());
    try (ZipFile zip = new ZipFile(new File(home, "modelInfo.zip")))
    {
      JSONObject bacnet = entry(zip, "BacnetNetwork/networkInfo.json");
      assertEquals(cloudIdOf("/Drivers/BacnetNetwork"), bacnet.getString("cloudId"));
      assertEquals("bacnet:BacnetNetwork", bacnet.getString("n:type"));
      assertEquals(cloudIdOf("/Drivers/BacnetNetwork/AhuController"), bacnet.getJSONArray("devices").getString(0));
      assertEquals(cloudIdOf("/Drivers/BacnetNetwork/AhuController"), entry(zip, "BacnetNetwork/AhuController/deviceInfo.json").getString("cloudId"));
      JSONObject zoneTemp = entry(zip, "BacnetNetwork/AhuController/ZoneTemp.json");
      assertEquals(true, zoneTemp.get("point"));
      assertEquals("ZoneTemp", zoneTemp.getJSONObject("create").getString("name"));

      assertEquals(cloudIdOf("/Drivers/NiagaraNetwork"), entry(zip, "NiagaraNetwork/networkInfo.json").getString("cloudId"));
      assertEquals(cloudIdOf("/Drivers/NiagaraNetwork/RemoteStation"), entry(zip, "NiagaraNetwork/RemoteStation/deviceInfo.json").getString("cloudId"));
      JSONObject history = entry(zip, "NiagaraNetwork/RemoteStation/station/SupplyTemp.json");
      assertEquals(true, history.get("history"));
      assertEquals("/station/SupplyTemp", history.getJSONObject("create").getString("historyId"));
      // The remote point's entry is found by its prefix and suffix, since the test does not fix
      // the folders between them.
      String remotePoint = zip.stream().map(java.util.zip.ZipEntry::getName)
        .filter(n -> n.startsWith("NiagaraNetwork/RemoteStation/") && n.endsWith("/OutsideAir.json")).findFirst().orElseThrow();
      assertEquals(true, entry(zip, remotePoint).get("point"));
    }
  }

  @Test
  void theModelFileMustBeAFileInTheStationHome()
  {
    PastLicenceCheck.startStation(StationBuilder.build(), home);

    service().setModelFile(BOrd.make("file:^models/site.zip"));
    assertThrows(LocalizableRuntimeException.class, () -> service().setModelFile(BOrd.make("file:/tmp/modelInfo.zip")));
    assertThrows(LocalizableRuntimeException.class, () -> service().setModelFile(BOrd.make("station:|slot:/Drivers")));
    service().setCreationFile(BOrd.make("file:^proxies.csv"));

    assertEquals("file:^models/site.zip", service().getModelFile().toString());
    assertEquals("file:^proxies.csv", service().getCreationFile().toString());
  }

  /** A model file that can't be written ends the job failed, and modelDiscoveryComplete still fires. */
  @Test
  void aModelFileThatCannotBeWrittenFailsTheJobAndStillFiresComplete() throws Exception
  {
    Sys.startStation(StationBuilder.build(), home);
    // A directory already at modelInfo.zip makes the zip unwritable. That failure must end the job
    // as failed while the complete topic still fires once.
    new File(home, "modelInfo.zip").mkdirs();
    AtomicInteger complete = completions();

    BJob job = ended(service().discoverModel());

    assertEquals(BJobState.failed, job.getJobState());
    assertEquals(1, complete.get());
  }
}
