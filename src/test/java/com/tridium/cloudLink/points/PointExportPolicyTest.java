package com.tridium.cloudLink.points;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.baja.control.BStatusNumeric;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIObject;
import javax.baja.sys.BMarker;
import javax.baja.sys.Sys;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.channel.BPointsChannel;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;

import cloud.CloudStandIn;
import example.CloudTryStation;

/** The points a point export policy selects, and the changes its change-of-value policy sends. */
class PointExportPolicyTest
{
  static CloudStandIn cloud;

  @TempDir
  File home;

  BPointExportPolicyContainer policies;
  BComponent points;
  List<JSONObject> received;

  @BeforeAll
  static void startCloud() throws Exception
  {
    cloud = CloudStandIn.start(0, 0);
  }

  @AfterAll
  static void stopCloud()
  {
    cloud.stop();
  }

  @BeforeEach
  void start() throws Exception
  {
    policies = ((BPointsChannel)CloudTryStation.start(cloud, home).getChannel("Point")).getPolicies();
    points = (BComponent)Sys.getStation().get("Points");
    received = CloudTryStation.received(cloud);
  }

  @AfterEach
  void stop()
  {
    CloudTryStation.stop();
  }

  @Test
  void aPolicySelectsWhatItsQueryFinds()
  {
    BComponent supplyTemp = (BComponent)points.get("SupplyTemp");
    CloudLinkTagUtil.addTag((BComponent)points.get("Mode"), CloudLinkConstants.EXCLUDED, BMarker.MARKER);

    List<BIObject> all = policies.getDefaultExportPolicy().selectPoints();
    assertTrue(all.contains(supplyTemp), "every point");
    assertTrue(all.contains(Sys.getStation().get("Drivers").asComplex().get("BacnetNetwork").asComplex().get("AhuController")
      .asComplex().get("points").asComplex().get("ZoneTemp")), "proxy points too");
    assertFalse(all.contains(points.get("Mode")), "but not one tagged nc:excluded");
    assertFalse(all.stream().anyMatch(o -> !(o instanceof javax.baja.control.BControlPoint)), "and nothing else");

    assertEquals(List.of(supplyTemp), BPointExportPolicy.make("station:|slot:/Points/SupplyTemp").selectPoints(), "an ord to one point");
    assertTrue(BPointExportPolicy.make().selectPoints().isEmpty(), "a null query selects none");
  }

  @Test
  void theChangeOfValuePolicySendsChangesOfOutOnly() throws Exception
  {
    BPointCovExportPolicy cov = policies.getCovExportPolicy();
    cov.setQuery(BOrd.make("station:|slot:/Points|neql:n:point"));
    BComponent supplyTemp = (BComponent)points.get("SupplyTemp");

    supplyTemp.set("in10", new BStatusNumeric(55));
    supplyTemp.set("in9", new BStatusNumeric(55)); // out keeps its value
    supplyTemp.set("in9", new BStatusNumeric(60));
    cov.setQuery(BOrd.make("station:|slot:/Points/FanEnable"));
    supplyTemp.set("in9", new BStatusNumeric(61)); // a point the query no longer selects is not watched
    cov.execute();

    CloudTryStation.await(() -> !cov.getLastSuccess().isNull(), "the export succeeds");
    CloudTryStation.await(() -> received.stream().anyMatch(m -> m.has("HistorySamples")), "the changes reach the cloud");
    List<String> samples = received.stream().filter(m -> m.has("HistorySamples"))
      .flatMap(m -> m.getJSONArray("HistorySamples").toList().stream())
      .map(s -> ((Map<?, ?>)s).get("ItemName") + "=" + ((Map<?, ?>)s).get("Value"))
      .collect(Collectors.toList());
    assertEquals(List.of("slot:/Points/SupplyTemp=55.0", "slot:/Points/SupplyTemp=60.0"), samples);
  }
}
