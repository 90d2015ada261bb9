/*
 * Extends CloudTryStationTestBase, which supplies cloud and home. Before each test it starts a
 * CloudTryStation and keeps its Backup channel and that channel's default backup policy.
 * policy.execute finishes asynchronously, so the tests wait on lastSuccess, lastFailure or the
 * fault flag. They cover an upload stored under the cloud's blobs/backups directory with no
 * readable station file names, a failing backup raising a single alarm until a retry clears it,
 * and a second execute refused while the first runs.
 */
package com.tridium.cloudLink.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.tridium.cloudLink.channel.BBackupChannel;

import cloud.CloudStandIn;
import example.CloudTryStation;
import example.CloudTryStationTestBase;

/** The start's backup policy sends the station's encrypted backup to the cloud stand-in. */
class CloudBackupPolicyTest
  extends CloudTryStationTestBase
{
  BBackupChannel channel;
  BCloudBackupPolicy policy;

  @BeforeEach
  void start() throws Exception
  {
    channel = (BBackupChannel)CloudTryStation.start(cloud, home).getChannel("Backup");
    policy = channel.getPolicies().getDefaultBackupPolicy();
  }

  /**
   * Counts every record in the alarm database from BAbsTime.NULL to now. Try-with-resources closes
   * the cursor.
   */
  private static int alarmCount() throws Exception
  {
    int n = 0;
    try (Cursor<BAlarmRecord> c = ((BAlarmService)Sys.getService(BAlarmService.TYPE)).getAlarmDb().getDbConnection(null).timeQuery(BAbsTime.NULL, BAbsTime.now()))
    {
      while (c.next()) n++;
    }
    return n;
  }

  @Test
  void aBackupUploadsTheEncryptedStation() throws Exception
  {
    // Uploads modified before this time are ignored, so backups left by earlier tests are not
    // counted.
    long started = System.currentTimeMillis();

    policy.execute();

    CloudTryStation.await(() -> !policy.getLastSuccess().isNull() || !policy.getLastFailure().isNull(), "the backup ends");
    assertTrue(policy.getLastFailure().isNull(), policy.getFaultCause());
    File[] backups = new File(CloudStandIn.DIR, "blobs/backups").listFiles(f -> f.lastModified() >= started);
    assertEquals(1, backups.length, "the cloud keeps the uploaded backup");
    // Read as ISO-8859-1 so every byte maps to one char. Finding config.bog in the blob would mean
    // the backup's file names are readable.
    assertFalse(new String(java.nio.file.Files.readAllBytes(backups[0].toPath()), java.nio.charset.StandardCharsets.ISO_8859_1).contains("config.bog"),
      "the backup is encrypted");
  }

  @Test
  void aFailureRaisesOneAlarmUntilARetrySucceeds() throws Exception
  {
    // With the channel disabled, the backup fails.
    channel.setEnabled(false);
    policy.execute();
    CloudTryStation.await(policy::isFault, "the backup fails while the channel is disabled");
    assertTrue(policy.getStatus().isAlarm() && policy.getStatus().isUnackedAlarm());
    BAbsTime firstFailure = policy.getLastFailure();
    policy.execute();
    // Waits for a later failure time, so the second failure has happened before the alarms are
    // counted.
    CloudTryStation.await(() -> policy.getLastFailure().isAfter(firstFailure), "the backup fails again");
    assertEquals(1, alarmCount(), "one alarm while in alarm");

    channel.setEnabled(true);
    channel.getPolicies().retryFailedBackups();
    CloudTryStation.await(() -> !policy.isFault(), "the retry succeeds");
    assertFalse(policy.getStatus().isAlarm(), "the alarm returns to normal");
    // The status is back to normal but still unacknowledged.
    assertTrue(policy.getStatus().isUnackedAlarm(), "and waits for its acknowledgement");
  }

  @Test
  void aSecondBackupIsRefusedWhileOneRuns() throws Exception
  {
    policy.execute();
    // The second call comes before the first one finishes, so it is refused and only sets the
    // fault cause.
    policy.execute();

    assertEquals("Unable to start cloud backup. A backup job is already in progress.", policy.getFaultCause());
    // Waits until the first backup's success time passes the failure time of the refused call,
    // after which the fault has cleared.
    CloudTryStation.await(() -> policy.getLastSuccess().isAfter(policy.getLastFailure()), "the first backup completes");
    assertFalse(policy.isFault());
  }
}
