/*
 * Abstract holder for the commands of a commands channel, and it may only sit directly under a
 * BCommandsChannel. Subclasses supply the routes and the set of command ids. They also supply
 * asynchronous error and status replies for a CommandRequest.
 */
package com.tridium.cloudLink.command;

import com.tridium.cloudLink.CloudLinkUtils;
import com.tridium.cloudLink.channel.BCommandsChannel;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BIRestrictedComponent;

@NiagaraType
public abstract class BCommandContainer
  extends BComponent
  implements BIRestrictedComponent
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BCommandContainer.class);

  //////////////
  // Overrides
  //////////////

  @Override
  public final boolean isParentLegal(BComponent parent)
  {
    // The method is final, so no subclass can accept any other kind of parent.
    return parent instanceof BCommandsChannel;
  }

  protected BCommandsChannel getChannel()
  {
    BComplex parent = getParent();
    // The loop walks up the ancestors and returns the first commands channel, or null when no
    // ancestor is one.
    while((parent != null) && !(parent instanceof BCommandsChannel))
    {
      parent = parent.getParent();
    }
    return (BCommandsChannel)parent;
  }

  public abstract void setupRoutes();

  public abstract Set<String> getCommandIds();

  /**
   * Both replies complete asynchronously with a Boolean. code is an error code and status a status
   * value for the given request.
   */
  public abstract CompletableFuture<Boolean> sendError(CommandRequest request, int code);
  public abstract CompletableFuture<Boolean> sendStatusEvent(CommandRequest request, int status);

  /**
   * This receives the prospective parent. The duplicate check is delegated to CloudLinkUtils with
   * the channel type to match against, and the result is reported through cx.
   */
  public void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    // Command containers within a commands channel are restricted to one maximum
    CloudLinkUtils.checkParentForDuplicates(parent, this, BCommandsChannel.TYPE, true, cx);
  }

  protected static final Logger log = Logger.getLogger("cloudLink.channel.command");
}
