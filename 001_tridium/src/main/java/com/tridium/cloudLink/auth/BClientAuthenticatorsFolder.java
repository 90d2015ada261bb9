/*
 * A folder holding client authenticators that accepts only authenticator subclasses or device
 * configurers as children. It delegates its placement check to a shared utility, passing the
 * connection service type. getAuthenticators returns a fresh list of those children, and
 * getAuthenticator searches them by id.
 */
package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkUtils;
import com.tridium.cloudLink.util.BIDevConfigurer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.Lexicon;

@NiagaraType
public final class BClientAuthenticatorsFolder
  extends BFolder
  implements BIRestrictedComponent
{

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BClientAuthenticatorsFolder.class);

  public boolean isChildLegal(BComponent child)
  {
    return child.getType().is(BAbstractClientAuthenticator.TYPE) || child.getType().is(BIDevConfigurer.TYPE);
  }

  public BIcon getIcon()
  {
    return BIcon.make(lex.getText("ClientAuthenticatorsFolder.icon"));
  }

  /**
   * @return a list of all the authenticators in this folder
   */
  public List<BAbstractClientAuthenticator> getAuthenticators()
  {
    BAbstractClientAuthenticator[] authenticators = getChildren(BAbstractClientAuthenticator.class);

    // The children are copied into a new ArrayList, so callers can add to or remove from the
    // result without touching the folder.
    return new ArrayList<>(Arrays.asList(authenticators));
  }

  /**
   * Gets an authenticator by Id
   * @param authenticatorId the id to look for
   * @return the matching authenticator, or null if none is found
   */
  public BAbstractClientAuthenticator getAuthenticator(String authenticatorId)
  {
    // A null id matches nothing, and null is returned before any children are read.
    if (authenticatorId == null) return null;

    BAbstractClientAuthenticator[] authenticators = getChildren(BAbstractClientAuthenticator.class);
    for (BAbstractClientAuthenticator authenticator: authenticators)
    {
      // Children are scanned in order and the first equal id wins, so when two authenticators
      // share an id only the earlier one is ever returned.
      if (authenticatorId.equals(authenticator.getAuthenticatorId())) return authenticator;
    }

    return null;
  }

  public BCloudConnectionService getConnectionService()
  {
    // The cast requires the folder to sit directly under a connection service; any other kind of
    // parent throws ClassCastException, and no parent returns null.
    return (BCloudConnectionService) getParent();
  }

  @Override
  public void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    CloudLinkUtils.checkParentForDuplicates(parent, this, BCloudConnectionService.TYPE, true, cx);
  }

  private static final Lexicon lex = Lexicon.make("cloudLink");
}
