/*
 * Starts a station from StationBuilder, adds a BAzureSasAuthenticator under AzureSas, and checks
 * the SAS token it makes from a device connection string: its resource, its expiry, its
 * HMAC-SHA256 signature and the renewal time it logs. It also checks the errors recorded for
 * connection strings the authenticator rejects. Tokens are made on a worker thread, so the tests
 * poll getCurrentToken through awaitToken. Renewal times are read from the cloudLinkAzure.auth
 * logger through a handler that one test attaches and the after-each step detaches.
 */
package com.tridium.cloudLink.azure.auth;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BString;
import javax.baja.sys.PastLicenceCheck;
import javax.baja.sys.Sys;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.cloudLink.BCloudConnectionService;

import example.StationBuilder;

/** The Azure SAS authenticator makes its token from a device connection string. */
class BAzureSasAuthenticatorTest
{
  /**
   * A fresh temporary station home for each test.
   */
  @TempDir
  File home;

  @AfterEach
  void stop()
  {
    // Detached after every test. Logger.removeHandler has no effect when the handler was never
    // added.
    Sys.stopStation();
    log.removeHandler(schedules);
  }

  /**
   * The key is the Base64 of a known phrase, so the test can decode it and compute the expected
   * signature itself.
   */
  private static final String KEY = Base64.getEncoder().encodeToString("the device's shared access key".getBytes(UTF_8));
  /**
   * A device connection string, with HostName, DeviceId and SharedAccessKey all present.
   */
  private static final String DEVICE = "HostName=hub.azure-devices.net;DeviceId=ahu-7;SharedAccessKey=" + KEY;

  private BAzureSasAuthenticator startWithAuthenticator()
  {
    PastLicenceCheck.startStation(StationBuilder.build(), home);
    BCloudConnectionService ccs = (BCloudConnectionService)Sys.getService(BCloudConnectionService.TYPE);
    BAzureSasAuthenticator auth = new BAzureSasAuthenticator();
    ccs.getAuthenticators().add("AzureSas", auth);
    return auth;
  }

  /** The token is made on the authenticator's worker thread. */
  private static String awaitToken(BAzureSasAuthenticator auth) throws InterruptedException
  {
    // Polls every 20 ms for up to 5 seconds. An empty store value means no token has been made
    // yet.
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20))
    {
      String token = auth.getCurrentToken().getStoreValue();
      if (!token.isEmpty()) return token;
    }
    // fail throws, so nothing is returned. The message carries the authenticator's last error to
    // explain the missing token.
    return fail("no token made: " + auth.getLastError());
  }

  /** sr, sig and se of "SharedAccessSignature sr=...&sig=...&se=...". */
  private static Map<String, String> fields(String token)
  {
    assertTrue(token.startsWith("SharedAccessSignature "), token);
    Map<String, String> out = new HashMap<>();
    // Splits on & after the prefix, then splits each part at its first '='. For example,
    // "sr=a&sig=b&se=9" gives sr=a, sig=b and se=9.
    for (String part : token.substring("SharedAccessSignature ".length()).split("&"))
    {
      out.put(part.substring(0, part.indexOf('=')), part.substring(part.indexOf('=') + 1));
    }
    return out;
  }

  @Test
  void aDeviceConnectionStringMakesASignedSasToken() throws Exception
  {
    BAzureSasAuthenticator auth = startWithAuthenticator();
    // Epoch seconds taken before setup, used as the lower bound for se.
    long now = System.currentTimeMillis() / 1000;

    auth.setupFromConnectionString(BString.make(DEVICE));
    Map<String, String> token = fields(awaitToken(auth));

    // sr is host/devices/deviceId with each '/' URL-encoded as %2F.
    assertEquals("hub.azure-devices.net%2Fdevices%2Fahu-7", token.get("sr"));
    long se = Long.parseLong(token.get("se"));
    // se must fall one day after now, with 60 s of slack for the worker thread. For example, now =
    // 1000 allows se from 87400 to 87460.
    assertTrue(se >= now + 24 * 3600 && se <= now + 24 * 3600 + 60, "valid for one day: " + se);
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(Base64.getDecoder().decode(KEY), "HmacSHA256"));
    // Recomputes the signature: HMAC-SHA256 keyed with the decoded key over the encoded sr, a
    // newline and se, then compares it with the URL-decoded sig.
    String sig = Base64.getEncoder().encodeToString(mac.doFinal((token.get("sr") + "\n" + se).getBytes(UTF_8)));
    assertEquals(sig, URLDecoder.decode(token.get("sig"), UTF_8));
    // The system id is the DeviceId from the connection string.
    assertEquals("ahu-7", auth.getSystemId());
  }

  @Test
  void renewalIsScheduledAdvanceRenewalBeforeTheTokensOwnExpiry() throws Exception
  {
    BAzureSasAuthenticator auth = startWithAuthenticator();
    // Attached before setup, so the schedule line written when the token is made is captured.
    log.addHandler(schedules);

    auth.setupFromConnectionString(BString.make(DEVICE));
    long se = Long.parseLong(fields(awaitToken(auth)).get("se"));

    BAbsTime expiry = auth.getCurrentToken().getNextExpiryTime();
    // se is in seconds and the expiry in milliseconds, hence the factor of 1000.
    assertEquals(se * 1000, expiry.getMillis());
    assertTrue(auth.getCurrentToken().getTokenStored());
    // Takes the most recent schedule line and strips its prefix, leaving the time text that
    // BAbsTime.make parses.
    String scheduled = scheduleLines.get(scheduleLines.size() - 1).substring(SCHEDULED.length());
    // Renewal is scheduled advanceRenewal ahead of expiry. For example, an expiry of 12:00 with an
    // advance of one hour gives 11:00.
    assertEquals(expiry.subtract(auth.getAdvanceRenewal()), BAbsTime.make(scheduled));
  }

  @Test
  void aConnectionStringThatIsNoDevicesSetsLastErrorAndMakesNoToken()
  {
    BAzureSasAuthenticator auth = startWithAuthenticator();

    // Without a SharedAccessKey, setup fails and the error names the missing key.
    auth.setupFromConnectionString(BString.make("HostName=hub.azure-devices.net;DeviceId=ahu-7"));
    assertEquals("Failed to setup new SAS token because: The connection string has no SharedAccessKey", auth.getLastError());

    // A hub-level string, with SharedAccessKeyName and no DeviceId, is refused.
    auth.setupFromConnectionString(BString.make("HostName=hub.azure-devices.net;SharedAccessKeyName=iothubowner;SharedAccessKey=" + KEY));
    assertTrue(auth.getLastError().contains("Only device connection strings are supported"), auth.getLastError());

    // A key that does not decode as base64 is refused.
    auth.setupFromConnectionString(BString.make("HostName=hub.azure-devices.net;DeviceId=ahu-7;SharedAccessKey=not base64!"));
    assertTrue(auth.getLastError().endsWith("The shared access key is not base64"), auth.getLastError());

    // After these failures the error time is set, no host has been taken and no token is stored.
    assertFalse(auth.getLastErrorTime().isNull());
    assertEquals("", auth.getTokenParameters().getAzureHost());
    assertFalse(auth.getCurrentToken().getTokenStored());
  }

  private static final String SCHEDULED = "Scheduled next SAS token generation at ";
  private static final Logger log = Logger.getLogger("cloudLinkAzure.auth");
  /**
   * A copy-on-write list, since log records may be published from the authenticator's worker
   * thread while the test reads the list.
   */
  private final List<String> scheduleLines = new CopyOnWriteArrayList<>();
  private final Handler schedules = new Handler()
  {
    @Override
    public void publish(LogRecord record)
    {
      // Keeps only schedule messages and drops all other records from this logger.
      if (record.getMessage().startsWith(SCHEDULED)) scheduleLines.add(record.getMessage());
    }

    @Override
    public void flush() {}

    @Override
    public void close() {}
  };
}
