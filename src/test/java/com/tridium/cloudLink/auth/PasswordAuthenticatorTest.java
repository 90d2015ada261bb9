/*
 * Starts a CloudTryStation pointed at a CloudStandIn, fills in the username and password of the
 * service's Password authenticator, and checks what getConnectionInfo returns for the IoTHub2
 * transport: the hub host under hostName, the username under id and the password under token. Once
 * the authenticator is disabled, the same call returns an empty map. The station and the cloud are
 * stopped after each test, the station first.
 */
package com.tridium.cloudLink.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import javax.baja.security.BPassword;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.util.IValueWrapper;
import com.tridium.cloudLink.util.PasswordWrapper;
import com.tridium.cloudLink.util.StringWrapper;

import cloud.CloudStandIn;
import example.CloudTryStation;

/** The start's password authenticator gives the transports the connection info its user entered. */
class PasswordAuthenticatorTest
{
  /**
   * JUnit gives each test a fresh temporary directory, which serves as the station home, so tests
   * share no station files.
   */
  @TempDir
  File home;

  private CloudStandIn cloud;

  @AfterEach
  void stop()
  {
    CloudTryStation.stop();
    cloud.stop();
  }

  @Test
  void connectionInfoFromTheUsersSettings() throws Exception
  {
    cloud = CloudStandIn.start(0, 0);
    CloudTryStation.startPointedAt(cloud, home);
    BCloudConnectionService ccs = (BCloudConnectionService)Sys.getService(BCloudConnectionService.TYPE);
    BPasswordAuthenticator password = (BPasswordAuthenticator)ccs.getAuthenticator("Password");
    password.getUsernameAndPassword().setUsername("station-1");
    password.getUsernameAndPassword().setPassword(BPassword.make("secret"));

    Map<String, IValueWrapper<?>> info = password.getConnectionInfo("IoTHub2");

    // Compared with getHubHost rather than a fixed string, so the host must come from the cloud
    // setting the station was started with.
    assertEquals(cloud.getHubHost(), StringWrapper.getString(info.get("hostName")), "the endpoint the cloud setting gave");
    assertEquals("station-1", StringWrapper.getString(info.get("id")));
    assertEquals("secret", PasswordWrapper.getPasswordValue(info.get("token")));
    assertTrue(password.isRegistered());
    password.setEnabled(false);
    // Checked last on the same authenticator. Disabled, it returns an empty map rather than null.
    assertTrue(password.getConnectionInfo("IoTHub2").isEmpty(), "nothing while disabled");
  }
}
