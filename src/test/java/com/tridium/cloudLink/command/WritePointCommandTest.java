/*
 * Runs each test against a fresh station built by StationBuilder in a temporary home, stopped
 * again afterwards, and calls a BForgeWritePointSystemCommand directly on the point at
 * slot:/Points/SupplyTemp. Each call passes a BasicContext around a new BUser that holds only the
 * permission string given, so every refusal or success follows from that string and the point's
 * flags. The first test checks which writes are refused and that a refused write adds no slot. The
 * second checks which cloudWrite child slots and priority inputs a write leaves on the point, and
 * that an expiring write releases its input so the fallback value takes over.
 */
package com.tridium.cloudLink.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStatusNumeric;
import javax.baja.control.enums.BPriorityLevel;
import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.PastLicenceCheck;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.cloudLink.forge.command.BForgeWritePointSystemCommand;

import example.StationBuilder;

/** The rules of a cloud point write: write permission, the override slot, replacement and expiry. */
class WritePointCommandTest
{
  @TempDir
  File home;

  /**
   * JUnit builds a new test instance for each test method, so each test gets its own command
   * object.
   */
  private final BWritePointCommand command = new BForgeWritePointSystemCommand();

  @BeforeEach
  void start()
  {
    // Runs before every test, so no cloudWrite slot from an earlier test can remain on the point.
    PastLicenceCheck.startStation(StationBuilder.build(), home);
  }

  @AfterEach
  void stop()
  {
    Sys.stopStation();
  }

  private static BNumericWritable supplyTemp()
  {
    // Looked up through the station ord on each call, so assertions see the point as it is in the
    // running station at that moment.
    return (BNumericWritable)BOrd.make("station:|slot:/Points/SupplyTemp").get();
  }

  private static Context as(String permissions)
  {
    // Only the permissions are set on the new user, so the context carries exactly the rights in
    // the string, such as "rw" (operator read and write) or "rwRW" (operator and admin read and
    // write).
    BUser user = new BUser();
    user.setPermissions(BPermissions.make(permissions));
    return new BasicContext(user);
  }

  private boolean write(Object value, int priority, BRelTime duration, String source, Context cx)
  {
    // The first argument is a message id the tests never inspect; the point is named by its slot
    // path, not by the station-qualified ord used in supplyTemp.
    return command.writePoint("message", "slot:/Points/SupplyTemp", value, priority, duration, source, cx);
  }

  @Test
  void aWriteNeedsWritePermissionAtThePointsOperatorOrAdminLevelASourceAndAWritablePoint()
  {
    // The sibling is a plain BNumericPoint, which has no priority inputs, so it serves as the
    // target of the not-writable refusal below.
    BComponent points = (BComponent)supplyTemp().getParent();
    points.add("Sensor", new BNumericPoint());

    // The next line checks that this refused write left no cloudWriteIn8 slot behind.
    assertFalse(write(30, 8, null, "app1", as("rw")), "a point without the operator flag needs admin write");
    assertNull(supplyTemp().get("cloudWriteIn8"));
    assertTrue(write(30, 8, null, "app1", as("rwRW")));
    assertFalse(write(30, 8, null, null, as("rwRW")), "no source");
    assertFalse(command.writePoint("message", "slot:/Points/Sensor", 30, 8, null, "app1", as("rwRW")), "not writable");

    // The OPERATOR flag goes on the SupplyTemp property of its parent, which lowers the needed
    // level, so "rw" now succeeds and "r" alone still fails.
    points.setFlags(points.getProperty("SupplyTemp"), Flags.OPERATOR);
    assertTrue(write(29, 9, null, "app1", as("rw")), "an operator point takes operator write");
    assertFalse(write(29, 9, null, "app1", as("r")));
  }

  @Test
  void aWriteOverridesItsPriorityInputReplacesTheLastAtThatPriorityAndIsRemovedAtExpiry() throws Exception
  {
    Context admin = as("rwiRWI");
    // BRelTime.make(300) is 300 milliseconds, so the replacing write at priority 8 expires well
    // within the 5-second wait below, while the replaced 15-minute write would not.
    assertTrue(write(30, 8, BRelTime.makeMinutes(15), "app1", admin));
    assertTrue(write(31, 8, BRelTime.make(300), "app2", admin));
    assertTrue(write(20, 0, null, "app1", admin), "no priority: the default, fallback");

    BCloudWriteInfo info = (BCloudWriteInfo)supplyTemp().get("cloudWriteIn8");
    // Two children remain: one cloudWriteIn8, since the second priority-8 write replaced the
    // first, and one cloudWriteFallback.
    assertEquals(2, supplyTemp().getChildren(BCloudWriteInfo.class).length);
    assertEquals("app2", info.getSource());
    assertEquals(BPriorityLevel.level_8, info.getPriority());
    assertEquals(BPriorityLevel.fallback, ((BCloudWriteInfo)supplyTemp().get("cloudWriteFallback")).getPriority());
    assertEquals(31.0, ((BStatusNumeric)supplyTemp().get("in8")).getValue());
    // in8 holds 31 and outranks the fallback, so the output is 31.0 rather than 20.0.
    assertEquals("31.0", supplyTemp().getStatusValue().getValueValue().toString());

    // Polls every 20 ms until the expired write's info slot is gone; the assertion inside fails
    // the test once 5 seconds have passed.
    for (long end = System.currentTimeMillis() + 5_000; supplyTemp().get("cloudWriteIn8") != null; Thread.sleep(20))
    {
      assertTrue(System.currentTimeMillis() < end, "the write did not expire");
    }
    // After expiry no writeLinkIn8 slot may remain, and in8 must have null status, so the fallback
    // value 20 drives the output.
    assertNull(supplyTemp().get("writeLinkIn8"));
    assertTrue(((BStatusNumeric)supplyTemp().get("in8")).getStatus().isNull(), "the override is released");
    assertEquals("20.0", supplyTemp().getStatusValue().getValueValue().toString());
  }
}
