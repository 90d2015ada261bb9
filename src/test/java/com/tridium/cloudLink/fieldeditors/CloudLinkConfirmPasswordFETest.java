/*
 * Creates the field editor from its registered type name, loads a password with a null context,
 * and checks that saveValue returns a BPassword with the same text.
 */
package com.tridium.cloudLink.fieldeditors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.baja.security.BPassword;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

/** The confirm-password field editor loads a password through its parent editor. */
class CloudLinkConfirmPasswordFETest
{
  @Test
  void loadsThePasswordIntoBothFieldsOfItsParentEditor()
  {
    BCloudLinkConfirmPasswordFE fe = (BCloudLinkConfirmPasswordFE)Sys.getType("cloudLink:CloudLinkConfirmPasswordFE").getInstance();

    fe.loadValue(BPassword.make("s3cret"), null);

    assertEquals("s3cret", ((BPassword)fe.saveValue(null)).getValue());
  }
}
