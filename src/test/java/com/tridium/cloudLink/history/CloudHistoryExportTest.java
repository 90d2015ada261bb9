/*
 * Drives a started station's histories channel through its export configs, checks what the `cloud`
 * fixture receives, and then queries a cloud archive history provider for the records sent. Before
 * each test, start runs the station and waits for the cloud id manager to give the SupplyTemp
 * history a cloud id. It then activates the channel, since records are matched by that id and only
 * an active channel sends. Tests write values into the SupplyTemp point to create history records.
 * They read back what was sent from the shared list of received messages, filtered by the
 * history's cloud id.
 */
package com.tridium.cloudLink.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.control.BStatusNumeric;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.db.BArchiveHistoryProviders;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.channel.BHistoriesChannel;
import com.tridium.cloudLink.forge.channel.BForgeHistoryChannelConfig;
import com.tridium.cloudLink.objectIdentity.BCloudIdManager;

import cloud.CloudStandIn;
import example.CloudTryStation;
import example.CloudTryStationTestBase;

/**
 * The histories channel exports the start's history records to the cloud stand-in,
 * and the cloud archive provider answers a history query with the records the stand-in keeps.
 */
class CloudHistoryExportTest
  extends CloudTryStationTestBase
{
  /**
   * The history every test exports and queries; its records come from the SupplyTemp point that
   * supplyTemp writes to.
   */
  static final BHistoryId SUPPLY_TEMP = BHistoryId.make("/station/SupplyTemp");

  BCloudConnectionService ccs;
  BHistoriesChannel channel;
  BCloudHistoryExportConfigContainer exports;
  /**
   * Every JSON message the cloud fixture has received. Sends are asynchronous, so tests poll this
   * list through sent() instead of reading it once.
   */
  List<JSONObject> received;

  /** The start with cloud ids given by its cloud id manager, and its histories channel activated. */
  @BeforeEach
  void start() throws Exception
  {
    // Started again before each test from the base class's cloud and home.
    ccs = CloudTryStation.start(cloud, home);
    channel = (BHistoriesChannel)ccs.getChannel("History");
    exports = channel.getExports();
    received = CloudTryStation.received(cloud);
    BCloudIdManager ids = ccs.getCloudIdManager();
    // execute runs in the background, so the wait needs both a last success and SupplyTemp's
    // history cloud id; sent() calls get() on that id and would throw without it.
    ids.execute();
    CloudTryStation.await(() -> !ids.getLastSuccess().isNull() && ids.getHistoryCloudId(SUPPLY_TEMP).isPresent(), "cloud ids are given");
    // activateChannel is called only once the display state reads history.state.onboarding, the
    // state in which the channel waits for activation.
    CloudTryStation.await(() -> channel.getDisplayState().equals("history.state.onboarding"), "the channel waits for its activation");
    channel.activateChannel();
    // Activation is complete once the channel is no longer paused.
    CloudTryStation.await(() -> !channel.getPaused(), "the channel is activated");
  }

  /**
   * Writes the value into SupplyTemp's in10 input, which gives its history a record; the cloud
   * receives the value as text, so a write of 55 is later found as "55.0".
   */
  private void supplyTemp(double value)
  {
    ((BComplex)Sys.getStation().get("Points")).get("SupplyTemp").asComplex().set("in10", new BStatusNumeric(value));
  }

  /** Enables the export; the channel then checks for a backfill before it exports again. */
  private void enable(BCloudHistoryExportConfig export) throws InterruptedException
  {
    export.setEnabled(true);
    // The wait for an unpaused channel covers the backfill check, so a caller that executes right
    // after this does not run into it.
    CloudTryStation.await(() -> !channel.getPaused(), "the channel has checked for a backfill");
  }

  /** The values of the history records of SupplyTemp received so far. */
  private List<Object> sent()
  {
    // Throws NoSuchElementException if the history has no cloud id; start waits for one, so this
    // holds in every test.
    String cloudId = ccs.getCloudIdManager().getHistoryCloudId(SUPPLY_TEMP).get();
    List<Object> values = new ArrayList<>();
    for (JSONObject m : received)
    {
      // Skipped: messages that carry no historyRecords array.
      if (!m.has("historyRecords")) continue;
      m.getJSONArray("historyRecords").forEach(r ->
      {
        // Values are kept in send order with duplicates, so a test can count how often one value
        // was sent.
        if (((JSONObject)r).getString("pointId").equals(cloudId)) values.add(((JSONObject)r).get("value"));
      });
    }
    return values;
  }

  @Test
  void exportConfigsSendTheRecordsNotSentYet() throws Exception
  {
    // Written before the auto export is enabled, so the first execute has an unsent record to
    // send.
    supplyTemp(55);
    BCloudHistoryAutoExportConfig autoExport = exports.getAutoExport();
    enable(autoExport);
    autoExport.execute();
    CloudTryStation.await(() -> sent().contains("55.0"), "the auto export sends the record");
    // The record can arrive before the export records its success, hence a separate wait for each.
    CloudTryStation.await(() -> !autoExport.getLastSuccess().isNull(), "the auto export succeeds");

    // A second config for the same history, which must not send again the 55 the auto export
    // already sent.
    BCloudHistoryExportConfig export = new BCloudHistoryExportConfig();
    exports.add("SupplyTemp", export);
    export.addHistoryId(SUPPLY_TEMP);
    supplyTemp(56);
    export.execute();
    CloudTryStation.await(() -> sent().contains("56.0"), "the export sends the new record");
    // Finding 55.0 just once shows the new export started after the last record sent, not from the
    // start of the history.
    assertEquals(1, sent().stream().filter("55.0"::equals).count(), "a record already sent is not sent again");

    supplyTemp(57);
    // executeAll, instead of one config's execute, must also reach the new record of 57.
    exports.executeAll();
    CloudTryStation.await(() -> sent().contains("57.0"), "executeAll sends the new record");
  }

  @Test
  void inClientServerModeTheCloudGivesTheLastTimestamps() throws Exception
  {
    ((BForgeHistoryChannelConfig)channel.getChannelConfig()).setUpdateMode(BHistoryUpdateMode.ClientServer);
    // ClientServer mode is set before the export is added, so both sends below run in that mode.
    BCloudHistoryExportConfig export = new BCloudHistoryExportConfig();
    exports.add("SupplyTemp", export);
    export.addHistoryId(SUPPLY_TEMP);
    supplyTemp(70);
    export.execute();
    CloudTryStation.await(() -> sent().contains("70.0"), "the record is sent");

    supplyTemp(71);
    export.execute();
    CloudTryStation.await(() -> sent().contains("71.0"), "the new record is sent");
    // 70.0 is found once: the second execute starts after the timestamp the cloud reports for the
    // history.
    assertEquals(1, sent().stream().filter("70.0"::equals).count(), "the cloud's last timestamp keeps the sent record back");
    // In this mode lastRecordSentTimes stays empty, unlike the backfill test, where it holds a
    // time for SupplyTemp.
    assertEquals(0, channel.getLastRecordSentTimes().getSlotCount(), "the station keeps no times of its own");
  }

  @Test
  void recordsPastTheMaximumMessageSizeGoInMessagesOfTheirOwn() throws Exception
  {
    ((BForgeHistoryChannelConfig)channel.getChannelConfig()).getAmqpTransport().setMaxMessageSize(1);
    // The maximum message size was just set to 1, smaller than any record, so every record is past
    // the limit.
    BCloudHistoryExportConfig export = new BCloudHistoryExportConfig();
    exports.add("SupplyTemp", export);
    export.addHistoryId(SUPPLY_TEMP);
    supplyTemp(81);
    supplyTemp(82);
    supplyTemp(83);
    export.execute();
    // Success and the arrival of 83.0 are awaited separately, because either may come first.
    CloudTryStation.await(() -> !export.getLastSuccess().isNull(), "the export succeeds");
    CloudTryStation.await(() -> sent().contains("83.0"), "the last record is sent");

    // each message but the last leaves the handler ready for the next one
    assertEquals(List.of("81.0", "82.0", "83.0"), sent());
    // With a limit of 1, three records make three messages of one record each, in the order 81,
    // 82, 83 asserted above.
    assertTrue(received.stream().filter(m -> m.has("historyRecords")).allMatch(m -> m.getJSONArray("historyRecords").length() == 1));
  }

  @Test
  void aFailedExportRaisesAnAlarmAndIsRetried() throws Exception
  {
    BCloudHistoryExportConfig export = new BCloudHistoryExportConfig();
    exports.add("SupplyTemp", export);
    export.addHistoryId(SUPPLY_TEMP);
    supplyTemp(55);
    // With the channel disabled the export fails, and the record of 55 stays unsent for the retry.
    channel.setEnabled(false);
    export.execute();
    CloudTryStation.await(export::isFault, "the export fails while the channel is disabled");
    assertTrue(export.getStatus().isAlarm());
    BAlarmService alarms = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    // Counts alarms in the alarm database, from the start of time up to now, whose source names
    // SupplyTemp; exactly one means the failure raised a single alarm.
    int alarmCount = 0;
    try (Cursor<BAlarmRecord> c = alarms.getAlarmDb().getDbConnection(null).timeQuery(BAbsTime.NULL, BAbsTime.now()))
    {
      while (c.next()) if (c.get().getSource().toString().contains("SupplyTemp")) alarmCount++;
    }
    assertEquals(1, alarmCount, "the failure is an alarm of the station");

    // The channel runs its check again and unpauses before retryFailedExports is called, so the
    // retried export can succeed.
    channel.setEnabled(true);
    CloudTryStation.await(() -> !channel.getPaused(), "the channel checks again");
    exports.retryFailedExports();
    CloudTryStation.await(() -> !export.isFault(), "the retry succeeds");
    // Success clears both the fault and the alarm status, and the record held back is delivered.
    assertFalse(export.getStatus().isAlarm(), "the alarm returns to normal");
    assertTrue(sent().contains("55.0"));
  }

  @Test
  void aBackfillAboveTheThresholdGoesAsAFileUpload() throws Exception
  {
    BForgeHistoryChannelConfig config = (BForgeHistoryChannelConfig)channel.getChannelConfig();
    // A threshold of 1 with the two records 61 and 62 puts the backfill above it, so the backfill
    // goes as a file upload.
    config.setBackfillRecordThreshold(1);
    supplyTemp(61);
    supplyTemp(62);
    BCloudHistoryAutoExportConfig autoExport = exports.getAutoExport();

    // No enable() helper and no execute: enabling alone starts the backfill, which does the
    // upload.
    autoExport.setEnabled(true);

    // Completion shows in the config's backfill status, whose text starts with
    // history.backfill.completed.
    CloudTryStation.await(() -> config.getBackfillStatus().startsWith("history.backfill.completed"), "the backfill is uploaded");
    String device = ((com.tridium.cloudLink.forge.auth.BRpkAuthenticator)ccs.getAuthenticator("RpkAuthenticator")).getSystemGuid();
    // The upload is written under the fixture's directory as
    // blobs/uploads/<guid>/<guid>_history_0.gz, where guid is the RPK authenticator's system guid.
    assertTrue(new File(CloudStandIn.DIR, "blobs/uploads/" + device + "/" + device + "_history_0.gz").isFile());
    assertTrue(received.stream().noneMatch(m -> m.has("historyRecords")), "nothing went as a message");
    // The backfill still records a last sent time, under the slot for /station/SupplyTemp with its
    // slashes escaped as $2f.
    assertFalse(channel.getLastRecordSentTimes().get("$2fstation$2fSupplyTemp").as(BAbsTime.class).isNull());
  }

  @Test
  void theCloudArchiveAnswersAQueryForARecordSentUntilItsCacheIsCleared() throws Exception
  {
    BArchiveHistoryProviders providers = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getArchiveHistoryProviders();
    // There is no provider at first; the test adds one by hand further down.
    assertEquals(0, providers.getChildren(BCloudArchiveHistoryProvider.class).length, "historyArchive is not licensed: no provider");
    supplyTemp(55);
    enable(exports.getAutoExport());
    exports.getAutoExport().execute();
    // Here the wait is on the channel's last sent time for SupplyTemp, not on received messages.
    CloudTryStation.await(() -> channel.getLastRecordSentTimes().get("$2fstation$2fSupplyTemp") != null, "the record is sent");

    // behind the licence check, as the channel adds it when historyArchive is licensed
    BCloudArchiveHistoryProvider provider = new BCloudArchiveHistoryProvider();
    providers.add("CloudArchive", provider);
    BHistoryConfig config = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase().getHistory(SUPPLY_TEMP).getConfig();
    BAbsTime start = BAbsTime.now().subtract(BRelTime.makeMinutes(5));
    BAbsTime end = BAbsTime.now();

    // A five-minute window ending now covers the 55 written at the start. false means not
    // descending, and 100 is the record limit.
    Optional<Cursor<BHistoryRecord>> records = provider.doTimeQuery(config, start, end, false, 100, null);
    List<Double> values = new ArrayList<>();
    // orElseThrow fails the test if the provider gives no answer; the try block closes the cursor.
    try (Cursor<BHistoryRecord> c = records.orElseThrow())
    {
      while (c.next()) values.add(((BNumericTrendRecord)c.get()).getValue());
    }
    assertEquals(List.of(55.0), values);
    BHistoryArchiveCache cache = provider.getHistoryArchiveCache();
    // The same history id, window, order and limit as the query find the cached entry.
    assertTrue(cache.hasEntry(SUPPLY_TEMP, start, end, false, 100), "the answer is cached");

    // After clearCache the entry is gone, so a later query would fetch again.
    cache.clearCache();
    assertFalse(cache.hasEntry(SUPPLY_TEMP, start, end, false, 100));
  }

  /** A descending query past a cached one of a smaller limit fetches the older records only, and the re-added entry counts once. */
  @Test
  void aDescendingQueryPastItsCachedPartFetchesTheOlderRecords() throws Exception
  {
    supplyTemp(55);
    BAbsTime first = BAbsTime.now();
    // Waiting past the millisecond of the first write gives 55 and 56 different timestamps, so
    // their descending order is defined.
    CloudTryStation.await(() -> BAbsTime.now().isAfter(first), "a later millisecond");
    supplyTemp(56);
    enable(exports.getAutoExport());
    exports.getAutoExport().execute();
    CloudTryStation.await(() -> sent().contains("56.0"), "the records are sent");
    BCloudArchiveHistoryProvider provider = new BCloudArchiveHistoryProvider();
    ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getArchiveHistoryProviders().add("CloudArchive", provider);
    BHistoryConfig config = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase().getHistory(SUPPLY_TEMP).getConfig();
    BAbsTime start = BAbsTime.now().subtract(BRelTime.makeMinutes(5));
    BAbsTime end = BAbsTime.now();
    // A descending query with limit 1 caches only the newest record, 56; its cursor is closed at
    // once.
    provider.doTimeQuery(config, start, end, true, 1, null).orElseThrow().close();

    List<Double> values = new ArrayList<>();
    // The same window with limit 2 keeps the cached 56 and fetches only the older 55.
    try (Cursor<BHistoryRecord> c = provider.doTimeQuery(config, start, end, true, 2, null).orElseThrow())
    {
      while (c.next()) values.add(((BNumericTrendRecord)c.get()).getValue());
    }
    assertEquals(List.of(56.0, 55.0), values);
    // Two records in all: the limit 2 entry replaces the limit 1 entry, so 56 is not counted
    // twice, which would give 1 + 2 = 3.
    assertEquals(2, provider.getHistoryArchiveCache().getCurrentRecordCount(), "the replaced entry no longer counts");
  }
}
