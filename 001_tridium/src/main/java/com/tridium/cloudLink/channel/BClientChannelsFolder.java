/*
 * Folder under the cloud connection service that holds the client channels and lets callers look
 * one up by channel type. Only client channel types may be added as children, and placement of the
 * folder itself is checked by CloudLinkUtils against the connection service type. Lookup is a
 * linear scan of the children, and the parent is cast to the connection service for callers that
 * need it.
 */
package com.tridium.cloudLink.channel;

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
 * This folder contains all the client channels enabled via the connection service.
 */
@NiagaraType
public final class BClientChannelsFolder
  extends BFolder
  implements BIRestrictedComponent
{
  /*-
  class BClientChannelsFolder
  {
  }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.cloudLink.channel.BClientChannelsFolder(2431921631)1.0$ @*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BClientChannelsFolder.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Returns whether or not this component is a legal child.
   */
  @Override
  public boolean isChildLegal(BComponent child)
  {
    // Type.is accepts any subtype of the client channel type.
    return child.getType().is(BAbstractClientChannel.TYPE);
  }

  @Override
  public BIcon getIcon()
  {
    return BIcon.make(lex.getText("ClientChannelsFolder.icon"));
  }

  // ================================================
  // =========== Channel Helper methods =============
  // ================================================

  public BAbstractClientChannel getChannel(String channelType)
  {
    // A null type returns null at once, so equals is never called on null.
    if (channelType == null)
    {
      return null;
    }

    BAbstractClientChannel[] channels = getChildren(BAbstractClientChannel.class);
    for (BAbstractClientChannel channel : channels)
    {
      // The first child in slot order whose type string matches is returned; later duplicates are
      // never reached, and no match gives null.
      if (channelType.equals(channel.getChannelType()))
      {
        return channel;
      }
    }

    return null;
  }

  public List<BAbstractClientChannel> getChannels()
  {
    BAbstractClientChannel[] channels = getChildren(BAbstractClientChannel.class);
    // A new ArrayList is returned because Arrays.asList is fixed-size; callers may add or remove
    // entries without touching the folder.
    return new ArrayList<>(Arrays.asList(channels));
  }

  public BCloudConnectionService getConnectionService()
  {
    // The cast assumes the parent is the connection service; an unparented folder yields null.
    return (BCloudConnectionService)getParent();
  }

  ////////////////////////////////////////////////////////////////
  // BIRestrictedComponent
  ////////////////////////////////////////////////////////////////

  @Override
  public void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    // Duplicate and parent checks are delegated to CloudLinkUtils, with the connection service
    // type as the expected parent.
    CloudLinkUtils.checkParentForDuplicates(parent, this, BCloudConnectionService.TYPE, true, cx);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final Lexicon lex = Lexicon.make("cloudLink");
}
