package com.tridium.cloudLink.alarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.transport.BAmqpTransport;

import example.CloudTryStation;
import example.CloudTryStationTestBase;

/** Alarms of the start's alarm class, linked to the cloud recipient, reach the cloud stand-in. */
class CloudLinkAlarmRecipientTest
  extends CloudTryStationTestBase
{
  BCloudConnectionService ccs;
  BAlarmService alarms;
  BCloudLinkAlarmRecipient recipient;
  List<JSONObject> received;

  /** The start, with its cloud alarm recipient linked from the default alarm class. */
  @BeforeEach
  void start() throws Exception
  {
    ccs = CloudTryStation.start(cloud, home);
    alarms = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    recipient = alarms.getChildren(BCloudLinkAlarmRecipient.class)[0];
    received = CloudTryStation.received(cloud);
  }

  private void raise(String text)
  {
    BAlarmRecord record = new BAlarmRecord();
    BAbsTime now = BAbsTime.now();
    record.setTimestamp(now);
    record.setLastUpdate(now);
    record.setAlarmClass("defaultAlarmClass");
    record.setAlarmData(javax.baja.sys.BFacets.make("msgText", text));
    alarms.routeAlarm(record);
  }

  /**
   * The number of alarm messages received whose text names this alarm. (An alarm raised while the
   * transport's connect callbacks still run may also go out in their replay.)
   */
  private long count(String text)
  {
    return received.stream().filter(m -> m.toString().contains(text)).count();
  }

  @Test
  void anAlarmReachesTheCloudAloneAndInABatch() throws Exception
  {
    recipient.setEnableBatchAlarms(false);
    raise("single alarm");
    CloudTryStation.await(() -> count("single alarm") > 0, "the alarm reaches the cloud");
    CloudTryStation.await(() -> !recipient.getLastSentToCloud().isBefore(BAbsTime.now().subtract(BRelTime.makeSeconds(5))), "lastSentToCloud follows");

    recipient.setEnableBatchAlarms(true);
    recipient.setAlarmBatchSize(2);
    raise("first of a batch");
    raise("second of a batch");
    CloudTryStation.await(() -> count("second of a batch") > 0, "the full batch goes out");
    assertTrue(received.stream().anyMatch(m -> m.toString().contains("first of a batch") && m.toString().contains("second of a batch")),
      "both alarms in one message");
  }

  @Test
  void aBatchGoesOutWhenItsDelayEndsBeforeItIsFull() throws Exception
  {
    recipient.setAlarmBatchDelay(BRelTime.make(300));
    raise("alone in its batch");
    Thread.sleep(100);
    assertEquals(0, count("alone in its batch"), "not before the delay");
    CloudTryStation.await(() -> count("alone in its batch") > 0, "the batch goes out after its delay");
  }

  @Test
  void alarmsSinceLastSentToCloudAreReplayedOnReconnect() throws Exception
  {
    recipient.setEnableBatchAlarms(false);
    BAmqpTransport amqp = (BAmqpTransport)ccs.getTransport("AMQP");
    amqp.disconnect();
    raise("raised while disconnected");
    amqp.reconnect();
    CloudTryStation.await(() -> count("raised while disconnected") > 0, "the alarm is replayed on connect");
  }

  /** An alarm of the record's default priority, 255, reaches the cloud as a Diagnostic one. */
  @Test
  void anAlarmOfTheDefaultPriorityIsDiagnostic() throws Exception
  {
    recipient.setEnableBatchAlarms(false);
    raise("default priority");
    CloudTryStation.await(() -> count("default priority") > 0, "the alarm reaches the cloud");
    JSONObject message = received.stream().filter(m -> m.toString().contains("default priority")).findFirst().orElseThrow();
    assertEquals("Diagnostic", message.getJSONArray("Alarms").getJSONObject(0).getString("Priority"));
  }

  /** A batch sent with nothing pending, and a service ord naming a component of another type, throw nothing. */
  @Test
  void anEmptyBatchAndAServiceOrdOfAnotherTypeAreHandled() throws Exception
  {
    recipient.sendBatchAlarms();

    BCloudLinkAlarmRecipient other = new BCloudLinkAlarmRecipient();
    other.setCloudConnectionService(alarms.getNavOrd());
    alarms.add("OtherRecipient", other);
    assertFalse(other.getLastSentToCloud().isNull(), "the recipient starts to its end");
    other.routeAlarm(new BAlarmRecord());
  }
}
