/*
 * Extends CloudTryStationTestBase. Before each test it starts a CloudTryStation and keeps its
 * Point channel, that channel's export policies and the list of messages the cloud receives.
 * samples turns the received HistorySamples into itemName=value strings for the tests to wait on.
 * The tests cover the default export and the change-of-value policy, a failed export recovered by
 * retryFailedExports, and 120 extra points split across messages by a 10000 maximum message size.
 */
package com.tridium.cloudLink.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import javax.baja.control.BNumericWritable;
import javax.baja.control.BStatusNumeric;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.tridium.cloudLink.forge.channel.BForgeAmqpPointChannelConfig;
import com.tridium.cloudLink.points.BPointExportPolicy;
import com.tridium.cloudLink.points.BPointExportPolicyContainer;

import example.CloudTryStation;
import example.CloudTryStationTestBase;

/** The points channel's exports of the start's points to the cloud stand-in. */
class PointsChannelTest
  extends CloudTryStationTestBase
{
  BPointsChannel channel;
  BPointExportPolicyContainer policies;
  List<JSONObject> received;

  @BeforeEach
  void start() throws Exception
  {
    channel = (BPointsChannel)CloudTryStation.start(cloud, home).getChannel("Point");
    policies = channel.getPolicies();
    received = CloudTryStation.received(cloud);
  }

  /** The item names of the point value messages received so far. */
  private List<String> samples()
  {
    // Flattens every HistorySamples array in arrival order. For example, item
    // slot:/Points/SupplyTemp with value 21.5 becomes "slot:/Points/SupplyTemp=21.5".
    return received.stream().filter(m -> m.has("HistorySamples"))
      .flatMap(m -> m.getJSONArray("HistorySamples").toList().stream())
      .map(s -> ((java.util.Map<?, ?>)s).get("ItemName") + "=" + ((java.util.Map<?, ?>)s).get("Value"))
      .collect(Collectors.toList());
  }

  @Test
  void executeAllSendsTheSelectedPointsAndTheCovPolicyTheirChanges() throws Exception
  {
    policies.executeAll();
    // Values arrive as doubles, so they print with a decimal, as in 21.5 and 22.0.
    CloudTryStation.await(() -> samples().contains("slot:/Points/SupplyTemp=21.5"), "the start's point values reach the cloud");
    assertTrue(samples().contains("slot:/Drivers/BacnetNetwork/AhuController/points/ZoneTemp=22.0"));
    CloudTryStation.await(() -> !policies.getDefaultExportPolicy().getLastSuccess().isNull(), "the export succeeds");

    // The COV policy is pointed at a query under /Points that selects SupplyTemp, as the later
    // assertions show.
    policies.getCovExportPolicy().setQuery(BOrd.make("station:|slot:/Points|neql:n:point"));
    BComponent supplyTemp = (BComponent)((BComponent)Sys.getStation().get("Points")).get("SupplyTemp");
    // Setting in10 to 55 moves out to 55, which is the first change sent.
    supplyTemp.set("in10", new BStatusNumeric(55));
    supplyTemp.set("in9", new BStatusNumeric(55)); // out keeps its value
    // out moves to 60 here, the last change the policy sees.
    supplyTemp.set("in9", new BStatusNumeric(60));
    policies.getCovExportPolicy().setQuery(BOrd.make("station:|slot:/Points/FanEnable"));
    supplyTemp.set("in9", new BStatusNumeric(61)); // a point the query no longer selects is not watched
    // execute makes the COV policy send the changes it has gathered.
    policies.getCovExportPolicy().execute();
    CloudTryStation.await(() -> samples().contains("slot:/Points/SupplyTemp=60.0"), "the changes of value reach the cloud");
    // Only three SupplyTemp samples arrive: the 21.5 export and the changes of out to 55 and 60.
    // The in9 write of 55 and the write of 61 after the query changed send nothing.
    assertEquals(List.of("slot:/Points/SupplyTemp=21.5", "slot:/Points/SupplyTemp=55.0", "slot:/Points/SupplyTemp=60.0"),
      samples().stream().filter(s -> s.startsWith("slot:/Points/SupplyTemp=")).collect(Collectors.toList()), "the changes of out only");

    policies.addPolicy();
    // The two defaults are subtracted, leaving only the policy that addPolicy added.
    assertEquals(1, policies.getChildren(BPointExportPolicy.class).length - 2, "addPolicy adds a policy beside the two defaults");
  }

  @Test
  void aFailedExportIsRetriedByRetryFailedExports() throws Exception
  {
    BPointExportPolicy policy = policies.getDefaultExportPolicy();
    // With the channel disabled, execute fails with the cause "Channel disabled".
    channel.setEnabled(false);
    policy.execute();
    CloudTryStation.await(policy::isFault, "the export fails while the channel is disabled");
    assertEquals("Channel disabled", policy.getFaultCause());

    channel.setEnabled(true);
    policies.retryFailedExports();
    CloudTryStation.await(() -> !policy.isFault(), "the retry succeeds");
    assertTrue(samples().contains("slot:/Points/SupplyTemp=21.5"));
  }

  @Test
  void pointValuesAreSplitIntoMessagesOfTheMaximumSize() throws Exception
  {
    BComponent points = (BComponent)Sys.getStation().get("Points");
    for (int i = 0; i < 120; i++) points.add("P" + i, new BNumericWritable());
    ((BForgeAmqpPointChannelConfig)channel.getChannelConfig()).getTransportInformation().setMaxMessageSize(10000);

    // The maximum is set before the export, so the 126 samples must be split across messages.
    policies.getDefaultExportPolicy().execute();

    CloudTryStation.await(() -> samples().size() == 126, "every point value reaches the cloud");
    List<JSONObject> messages = received.stream().filter(m -> m.has("HistorySamples")).collect(Collectors.toList());
    // The 120 added points plus the start's 6 points give 126 samples, which fit in two messages
    // at this size.
    assertEquals(2, messages.size());
    for (JSONObject m : messages)
    {
      // Only a message's last item may push it past the maximum. For example, a 10300-character
      // message whose last item is 400 characters passes, since 9900 < 10000.
      JSONArray items = m.getJSONArray("HistorySamples");
      // a message closes with the item that takes it to the maximum
      assertTrue(m.toString().length() - items.getJSONObject(items.length() - 1).toString().length() < 10000);
    }
  }
}
