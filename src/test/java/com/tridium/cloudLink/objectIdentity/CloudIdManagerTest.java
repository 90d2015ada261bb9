/*
 * Checks what the cloud id manager's execute does to a station built by StationBuilder. It covers
 * the cloud id tags on components, the history and telemetry id tags on points, BACnet trend log
 * imports and remote station imports. It also checks which components the worker named Components
 * leaves out. Each test starts its own station in a temporary home and stops it afterwards.
 * execute runs in the background, so the helper polls the manager's last success for up to ten
 * seconds.
 */
package com.tridium.cloudLink.objectIdentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.baja.bacnet.datatypes.BBacnetDeviceObjectPropertyReference;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.control.BNumericWritable;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.history.BHistoryId;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BMarker;
import javax.baja.sys.BString;
import javax.baja.sys.PastLicenceCheck;
import javax.baja.sys.Sys;
import javax.baja.tag.Id;
import javax.baja.util.BTypeSpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.bacnet.history.BAbstractBacnetHistory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.channel.BModelChannel;
import com.tridium.cloudLink.model.BComponentExportPolicy;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;
import com.tridium.tagdictionary.BNiagaraTagDictionary;

import example.CloudTryStation;
import example.StationBuilder;

/** Cloud ids, history ids and telemetry ids from the cloud id manager's execute. */
class CloudIdManagerTest
{
  /**
   * The station's home; config.bog is written here when the station is saved.
   */
  @TempDir
  File home;

  @AfterEach
  void stop()
  {
    // Stopped after each test so that the next test can start a station of its own.
    Sys.stopStation();
  }

  private static BComponent c(String path)
  {
    // Resolves a slot path under the running station; the cast fails if the slot holds no
    // component.
    return (BComponent)BOrd.make("station:|slot:" + path).get();
  }

  private static String tag(String path, Id id)
  {
    // The tag's value as text, or null when the component has no such tag.
    return CloudLinkTagUtil.getTag(c(path), id).map(Object::toString).orElse(null);
  }

  private static BCloudIdManager manager()
  {
    return ((BCloudConnectionService)Sys.getService(BCloudConnectionService.TYPE)).getCloudIdManager();
  }

  /** Runs the start's cloud id manager (its worker "Components") and waits for it. */
  private static BCloudIdManager execute() throws InterruptedException
  {
    BCloudIdManager manager = manager();
    manager.execute();
    // Polls every 20 ms until a last success is set, and fails the test after 10 000 ms.
    for (long end = System.currentTimeMillis() + 10_000; manager.getLastSuccess().isNull(); Thread.sleep(20))
    {
      assertTrue(System.currentTimeMillis() < end, "execute did not finish");
    }
    return manager;
  }

  private static void await(BooleanSupplier condition) throws InterruptedException
  {
    CloudTryStation.await(10_000, condition, "the condition");
  }

  @Test
  void executeTagsPointsHistoriesAndImportsSavesAndStartsTheLinkedModelExport() throws Exception
  {
    // Started through PastLicenceCheck rather than the plain Sys.startStation, which leaves the
    // service in fatal fault, as the idle test shows.
    PastLicenceCheck.startStation(StationBuilder.build(), home);
    // a BACnet trend log import of the proxy point's object, run once so its history exists
    BAbstractBacnetHistory zoneTempLog = new BAbstractBacnetHistory();
    zoneTempLog.setHistoryId(BHistoryId.make("^ZoneTempLog"));
    ((BBacnetDeviceObjectPropertyReference)zoneTempLog.get(BAbstractBacnetHistory.deviceObjectProp)).setObjectId(BBacnetObjectIdentifier.make(2, 1));
    // The object id set just above lets the manager match this import to the proxy point ZoneTemp,
    // whose tags are checked below.
    c("/Drivers/BacnetNetwork/AhuController").add("ZoneTempLog", zoneTempLog);
    // doExecute runs on the test thread, so the import's history /AhuController/ZoneTempLog exists
    // before the manager runs.
    zoneTempLog.doExecute();
    // the start's remote station imports its point's history, which the remote point names in its tags
    BModelChannel model = (BModelChannel)((BCloudConnectionService)Sys.getService(BCloudConnectionService.TYPE)).getChannel("Model");
    BComponentExportPolicy export = new BComponentExportPolicy();
    // The policy is added before execute, so the final await can see the manager start it.
    model.getPolicies().add("Components", export);

    BCloudIdManager manager = execute();

    // Each history gets a cloud id; orElseThrow fails the test if one is missing.
    String supplyTempHistory = manager.getHistoryCloudId("/station/SupplyTemp").orElseThrow();
    String zoneTempLogHistory = manager.getHistoryCloudId("/AhuController/ZoneTempLog").orElseThrow();
    String outsideAirHistory = manager.getHistoryCloudId("/RemoteStation/OutsideAir").orElseThrow();
    String supplyTempId = tag("/Points/SupplyTemp", CloudLinkConstants.CLOUD_ID);
    // Only the id's length is checked, more than 30 characters.
    assertTrue(supplyTempId.length() > 30, "a cloud id on the point");
    assertEquals("/station/SupplyTemp", tag("/Points/SupplyTemp/history", BNiagaraTagDictionary.HISTORY));
    // The point's history extension carries both the history id and, as its telemetry id, the
    // history's cloud id.
    assertEquals(supplyTempHistory, tag("/Points/SupplyTemp/history", CloudLinkConstants.TELEMETRY_ID));
    // BACnet: the proxy point and the import it matches by reference
    assertEquals("/AhuController/ZoneTempLog", tag("/Drivers/BacnetNetwork/AhuController/points/ZoneTemp", BNiagaraTagDictionary.HISTORY));
    assertEquals(zoneTempLogHistory, tag("/Drivers/BacnetNetwork/AhuController/points/ZoneTemp", CloudLinkConstants.TELEMETRY_ID));
    // The proxy point and the import share one telemetry id, the cloud id of the import's history.
    assertEquals(zoneTempLogHistory, tag("/Drivers/BacnetNetwork/AhuController/ZoneTempLog", CloudLinkConstants.TELEMETRY_ID));
    assertEquals("numeric", tag("/Drivers/BacnetNetwork/AhuController/ZoneTempLog", CloudLinkConstants.DATA_TYPE));
    // remote station: the proxy point's history tag fetched from the remote point, and the import
    assertEquals(outsideAirHistory, tag("/Drivers/NiagaraNetwork/RemoteStation/points/OutsideAir", CloudLinkConstants.TELEMETRY_ID));
    assertEquals(outsideAirHistory, tag("/Drivers/NiagaraNetwork/RemoteStation/OutsideAirLog", CloudLinkConstants.TELEMETRY_ID));
    // execute saved the station, since config.bog now holds the point's new cloud id.
    assertTrue(Files.readString(new File(home, "config.bog").toPath()).contains(supplyTempId), "the station was saved");
    // execute started the linked export policy, which then has a last attempt.
    await(() -> !export.getLastAttempt().isNull());
  }

  @Test
  void onlyComponentsInScopeOfTheIncludedAndNotExcludedTypesWithoutTheExcludedTagGetIds() throws Exception
  {
    PastLicenceCheck.startStation(StationBuilder.build(), home);
    // Mode holds a cloud id before execute; the test checks that it is kept, not replaced.
    c("/Points/Mode").tags().set(CloudLinkConstants.CLOUD_ID, BString.make("kept"));
    BNumericWritable extra = new BNumericWritable();
    // Extra is a control point inside the scope, left out only by its excluded tag.
    extra.tags().set(CloudLinkConstants.EXCLUDED, BMarker.MARKER);
    c("/Points").add("Extra", extra);
    BComponentIdentityWorker worker = (BComponentIdentityWorker)manager().get("Components");
    // The scope limits the worker to /Points, so ZoneTemp under Drivers gets no id.
    worker.setScope(BOrd.make("station:|slot:/Points"));
    // Only control points are included; /Points itself and SupplyTemp's history extension are not.
    worker.getComponentTypes().add("t", BTypeSpec.make("control:ControlPoint"));
    // Excluded even though a BooleanWritable is a control point, which is why FanEnable gets no
    // id.
    worker.getExcludedComponentTypes().add("t", BTypeSpec.make("control:BooleanWritable"));

    execute();

    assertTrue(CloudLinkTagUtil.hasCloudId(c("/Points/SupplyTemp")));
    assertEquals("kept", tag("/Points/Mode", CloudLinkConstants.CLOUD_ID), "an id is kept");
    assertFalse(CloudLinkTagUtil.hasCloudId(c("/Points/FanEnable")), "an excluded type");
    assertFalse(CloudLinkTagUtil.hasCloudId(c("/Points/Extra")), "tagged excluded");
    assertFalse(CloudLinkTagUtil.hasCloudId(c("/Points")), "not an included type");
    assertFalse(CloudLinkTagUtil.hasCloudId(c("/Points/SupplyTemp/history")), "not an included type");
    assertFalse(CloudLinkTagUtil.hasCloudId(c("/Drivers/BacnetNetwork/AhuController/points/ZoneTemp")), "out of scope");
  }

  /** Started as users start it, the service is in fatal fault and execute leaves the manager idle. */
  @Test
  void inFatalFaultExecuteLeavesTheManagerIdle()
  {
    // Plain Sys.startStation, which the assertion below shows leaves the service in fatal fault.
    Sys.startStation(StationBuilder.build(), home);
    assertTrue(((BCloudConnectionService)Sys.getService(BCloudConnectionService.TYPE)).isFatalFault());

    manager().execute();

    // execute returns without running and the manager stays idle, so nothing needs to be awaited.
    assertEquals(BDescriptorState.idle, manager().getState());
  }

  /** With only excluded types configured, the components of other types get ids. */
  @Test
  void withOnlyExcludedTypesTheOtherTypesGetIds() throws Exception
  {
    PastLicenceCheck.startStation(StationBuilder.build(), home);
    BComponentIdentityWorker worker = (BComponentIdentityWorker)manager().get("Components");
    worker.setScope(BOrd.make("station:|slot:/Points"));
    // No included types are set, only one excluded type, so every other type in scope qualifies.
    worker.getExcludedComponentTypes().add("t", BTypeSpec.make("control:BooleanWritable"));

    execute();

    assertTrue(CloudLinkTagUtil.hasCloudId(c("/Points/SupplyTemp")), "not an excluded type");
    assertFalse(CloudLinkTagUtil.hasCloudId(c("/Points/FanEnable")), "an excluded type");
  }
}
