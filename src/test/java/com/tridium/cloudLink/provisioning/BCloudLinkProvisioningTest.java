/*
 * Hands configureCCS a manifest that mixes valid and invalid entries and checks what ends up under
 * the cloud connection service. It covers an authenticator with its settings, plain values added
 * to the service and transports, and what is refused or left unapplied. Each test starts its own
 * station and stops it afterwards. The part helper builds the nested component configurations the
 * manifest holds.
 */
package com.tridium.cloudLink.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.baja.sys.BInteger;
import javax.baja.sys.PastLicenceCheck;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.auth.BPasswordAuthenticator;
import com.tridium.cloudLink.transport.BHttpTransport;

import example.StationBuilder;

/** What a manifest may install under the cloud connection service. */
class BCloudLinkProvisioningTest
{
  @TempDir
  File home;

  @AfterEach
  void stop()
  {
    Sys.stopStation();
  }

  private static ComponentConfiguration part(String name, String module, String type, Object value, ComponentConfiguration... properties)
  {
    ComponentConfiguration c = new ComponentConfiguration(name, module, type, null, null, value);
    // Children are added as properties in the order given, so a part can nest others, as
    // usernameAndPassword holds extra.
    for (ComponentConfiguration p : properties) c.addProperty(p);
    return c;
  }

  @Test
  void onlyKnownTypesOfTheRightKindOutsideTheProgramModuleAreInstalled() throws Exception
  {
    PastLicenceCheck.startStation(StationBuilder.build(), home);
    BCloudConnectionService ccs = (BCloudConnectionService)Sys.getService(BCloudConnectionService.TYPE);
    BCloudLinkProvisioning provisioning = new BCloudLinkProvisioning();
    ccs.add("Provisioning", provisioning);

    CloudLinkConfiguration manifest = new CloudLinkConfiguration();
    // endPoint is a property of PasswordAuthenticator and is set; extra is not a slot of the
    // UsernameAndPassword struct and must not be added.
    manifest.addAuthenticator(part("Provisioned", "cloudLink", "PasswordAuthenticator", null,
      part("endPoint", "baja", "String", "hub:5671"),
      part("usernameAndPassword", "baja", "UsernameAndPassword", null, part("extra", "baja", "String", "x"))));
    // An unknown type name and, next, a known type of the wrong kind, a channel; neither is
    // installed as a transport.
    manifest.addTransport(part("Unknown", "cloudLink", "NoSuchTransport", null));
    manifest.addTransport(part("NotATransport", "cloudLink", "HeartbeatChannel", null));
    // HTTP names an existing transport of another type; this part's readTimeout of 1 must not
    // reach it.
    manifest.addTransport(part("HTTP", "cloudLink", "AmqpTransport", null, part("readTimeout", "baja", "Integer", 1)));
    // A type from the program module, which is refused.
    manifest.addComponent(part("Script", "program", "Program", null));
    manifest.addComponent(part("Notes", "baja", "String", "kept"));
    // The text many does not decode as an Integer.
    manifest.addComponent(part("Retries", "baja", "Integer", "many"));
    // Applies the whole manifest, then saves the station.
    provisioning.configureCCS(manifest);

    BPasswordAuthenticator added = assertInstanceOf(BPasswordAuthenticator.class, ccs.getAuthenticators().get("Provisioned"));
    assertEquals("hub:5671", added.getEndPoint());
    // getProperty returns null because the struct has no slot named extra.
    assertNull(added.getUsernameAndPassword().getProperty("extra"), "a struct takes no new slots");
    assertNull(ccs.getProperty("Script"), "the program module is refused");
    assertEquals("kept", ccs.get("Notes").toString());
    // Retries is still added, holding BInteger.DEFAULT, while the other parts are applied as
    // usual.
    assertEquals(BInteger.DEFAULT, ccs.get("Retries"), "a value that does not decode takes its type's default");
    assertNull(ccs.getTransports().getProperty("Unknown"));
    assertNull(ccs.getTransports().getProperty("NotATransport"), "a channel is no transport");
    // HTTP keeps its own type and its read timeout of 30000; the AmqpTransport part's 1 was not
    // applied.
    assertEquals(30000, ((BHttpTransport)ccs.getTransports().get("HTTP")).getReadTimeout(), "another type's settings are not applied");
    assertTrue(Files.readString(new File(home, "config.bog").toPath()).contains("Provisioned"), "the station is saved");
  }
}
