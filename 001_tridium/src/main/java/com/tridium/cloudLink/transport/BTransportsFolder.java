package com.tridium.cloudLink.transport;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkUtils;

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

/**
 * Folder holding only transports, checked for duplicates under a BCloudConnectionService.
 */
@NiagaraType
public final class BTransportsFolder extends BFolder implements BIRestrictedComponent
{
  /*-
  class BTransportsFolder
  {
  }
  -*/
  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTransportsFolder.class);

  //endregion Type

  @Override
  public boolean isChildLegal(BComponent child)
  {
    return child.getType().is(BAbstractTransport.TYPE);
  }

  @Override
  public BIcon getIcon()
  {
    return BIcon.make(lex.getText("TransportsFolder.icon"));
  }

  /**
   * Returns the first transport within this folder that matches the transport type.
   *
   * @param transportType the type of the transport to return.
   * @return the first transport that matches the transport type, or null if a matching
   * transport cannot be found.
   */
  public BAbstractTransport getTransport(String transportType)
  {
    if (transportType == null) { return null; }
    // Searches in child order and returns the first match only. Transports whose type is null
    // never match.
    for (BAbstractTransport transport : getChildren(BAbstractTransport.class))
    {
      if (transportType.equals(transport.getTransportType()))
      {
        return transport;
      }
    }
    return null;
  }

  public List<BAbstractTransport> getTransports()
  {
    // Returns a new list, so changing it does not add or remove children.
    return new ArrayList<>(Arrays.asList(getChildren(BAbstractTransport.class)));
  }

  /**
   * @return the parent cloud connection service for this folder.
   */
  public BCloudConnectionService getConnectionService()
  {
    // Throws ClassCastException if the parent is not a BCloudConnectionService, and returns null
    // when there is no parent.
    return (BCloudConnectionService)getParent();
  }

  @Override
  public void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    CloudLinkUtils.checkParentForDuplicates(parent, this, BCloudConnectionService.TYPE, true, cx);
  }

  private static final Lexicon lex = Lexicon.make("cloudLink");
}
