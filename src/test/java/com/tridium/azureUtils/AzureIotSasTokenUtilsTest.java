package com.tridium.azureUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** J9's rule: what a device connection string must hold. */
class AzureIotSasTokenUtilsTest
{
  @Test
  void aDeviceConnectionStringIsReadInAnyOrderWithItsPaddedKey()
  {
    AzureSasTokenParameters p = AzureIotSasTokenUtils.getParametersForConnectionString(
      " SharedAccessKey=a2V5IG9mIHRoZSBkZXZpY2U= ; DeviceId=ahu-7;HostName=hub.example.net:5671;", "2020-03-13");

    assertEquals("hub.example.net:5671", p.getAzureHost());
    assertEquals("ahu-7", p.getAzureDeviceId());
    assertEquals("ahu-7", p.getUserName());
    assertEquals("a2V5IG9mIHRoZSBkZXZpY2U=", p.getSharedAccessKey().getValue());
  }

  @Test
  void anEmptyStringOrAPartThatIsNoPairIsRefused()
  {
    String device = "HostName=hub.example.net;DeviceId=ahu-7;SharedAccessKey=a2V5";
    assertEquals("The connection string has a part that is not name=value",
      assertThrows(AzureSasException.class, () -> AzureIotSasTokenUtils.getParametersForConnectionString(device + ";=x", "v")).getMessage());
    assertEquals("The connection string is empty",
      assertThrows(AzureSasException.class, () -> AzureIotSasTokenUtils.getParametersForConnectionString(" ", "v")).getMessage());
  }
}
