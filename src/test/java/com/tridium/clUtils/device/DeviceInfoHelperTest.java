/*
 * Starts the station from StationBuilder in a temporary home and asks BDeviceInfoHelper for the
 * data of two of its devices. The Niagara remote station's data carries a properties map:
 * protocol, host, type, slot path as technical address, and the running software version. The
 * BACnet device gets only the default data, with its name but no properties key.
 */
package com.tridium.clUtils.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.util.Map;

import javax.baja.driver.BDevice;
import javax.baja.naming.BOrd;
import javax.baja.sys.PastLicenceCheck;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.clUtils.ModelDiscoveryConstants;

import example.StationBuilder;

/** A device's data comes from the device info helper the registry knows for its type. */
class DeviceInfoHelperTest
{
  @TempDir
  File home;

  @AfterEach
  void stop()
  {
    Sys.stopStation();
  }

  private static BDevice device(String slotPath)
  {
    return (BDevice)BOrd.make("station:|slot:" + slotPath).get();
  }

  @Test
  void theRemoteStationsDataComesFromItsHelperAndOtherDevicesGetTheDefault()
  {
    PastLicenceCheck.startStation(StationBuilder.build(), home);
    BDevice remote = device("/Drivers/NiagaraNetwork/RemoteStation");

    Map<String, Object> data = BDeviceInfoHelper.getData(remote);

    assertEquals("RemoteStation", data.get(ModelDiscoveryConstants.NAME));
    Map<?, ?> properties = (Map<?, ?>)data.get("properties");
    assertEquals("Fox", properties.get("protocol"));
    assertEquals("127.0.0.1", properties.get("remote-host"));
    assertEquals("niagaraDriver:NiagaraStation", properties.get("type"));
    // Both sides are compared as strings, since the map's value may not be the same type as the
    // slot path.
    assertEquals(remote.getSlotPath().toString(), properties.get("technical-address").toString());
    // The expected version is read from the running platform, so the assertion holds on any
    // release.
    assertEquals(Sys.getBajaVersion(), properties.get("software-version"));

    Map<String, Object> bacnet = BDeviceInfoHelper.getData(device("/Drivers/BacnetNetwork/AhuController"));
    assertEquals("AhuController", bacnet.get(ModelDiscoveryConstants.NAME));
    assertFalse(bacnet.containsKey("properties"), "no helper for BACnet devices: the default data");
  }
}
