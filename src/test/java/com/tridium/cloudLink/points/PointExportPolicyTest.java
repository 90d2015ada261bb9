/*
 * Checks which control points a point export policy of the point channel selects. The default
 * policy finds every control point, proxy points included, except one tagged excluded. A policy
 * made from an ord finds just that point, and one made without a query finds none. A station is
 * started before each test and stopped after it.
 */
package com.tridium.cloudLink.points;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIObject;
import javax.baja.sys.BMarker;
import javax.baja.sys.PastLicenceCheck;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.channel.BPointsChannel;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;

import example.StationBuilder;

/** The points a point export policy selects. */
class PointExportPolicyTest
{
  @TempDir
  File home;

  BPointExportPolicyContainer policies;
  BComponent points;

  @BeforeEach
  void start()
  {
    PastLicenceCheck.startStation(StationBuilder.build(), home);
    // The channel named Point, whose policies container holds the default export policy.
    policies = ((BPointsChannel)((BCloudConnectionService)Sys.getService(BCloudConnectionService.TYPE)).getChannel("Point")).getPolicies();
    points = (BComponent)Sys.getStation().get("Points");
  }

  @AfterEach
  void stop()
  {
    Sys.stopStation();
  }

  @Test
  void aPolicySelectsWhatItsQueryFinds()
  {
    BComponent supplyTemp = (BComponent)points.get("SupplyTemp");
    // Mode is tagged excluded after the station starts, so the default selection must see the tag
    // at selection time.
    CloudLinkTagUtil.addTag((BComponent)points.get("Mode"), CloudLinkConstants.EXCLUDED, BMarker.MARKER);

    List<BIObject> all = policies.getDefaultExportPolicy().selectPoints();
    assertTrue(all.contains(supplyTemp), "every point");
    assertTrue(all.contains(Sys.getStation().get("Drivers").asComplex().get("BacnetNetwork").asComplex().get("AhuController")
      .asComplex().get("points").asComplex().get("ZoneTemp")), "proxy points too");
    assertFalse(all.contains(points.get("Mode")), "but not one tagged nc:excluded");
    // Checks the whole list, so no folders or other components are selected beside the points.
    assertFalse(all.stream().anyMatch(o -> !(o instanceof javax.baja.control.BControlPoint)), "and nothing else");

    // An ord that resolves to one point yields a list of exactly that point.
    assertEquals(List.of(supplyTemp), BPointExportPolicy.make("station:|slot:/Points/SupplyTemp").selectPoints(), "an ord to one point");
    assertTrue(BPointExportPolicy.make().selectPoints().isEmpty(), "a null query selects none");
  }
}
