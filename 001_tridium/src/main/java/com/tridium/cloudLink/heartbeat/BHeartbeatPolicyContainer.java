package com.tridium.cloudLink.heartbeat;

import com.tridium.cloudLink.channel.BHeartbeatChannel;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Folder holding the heartbeat policies of a heartbeat channel.
 */
@NiagaraType
public class BHeartbeatPolicyContainer
  extends BComponent
{

//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHeartbeatPolicyContainer.class);

//endregion Type

  @Override
  public boolean isParentLegal(BComponent parent) { return parent instanceof BHeartbeatChannel; }

  @Override
  public boolean isChildLegal(BComponent child) { return child instanceof BHeartbeatPolicy; }

  /**
   * @return the parent heartbeat channel, or null while unparented.
   */
  public final BHeartbeatChannel getChannel()
  {
    return getParent() instanceof BHeartbeatChannel ? (BHeartbeatChannel)getParent() : null;
  }
}
