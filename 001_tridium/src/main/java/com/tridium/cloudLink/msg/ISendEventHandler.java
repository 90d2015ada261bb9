package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.command.CommandEvent;

import javax.baja.event.BEvent;
import javax.baja.sys.BComponentEvent;

/**
 * ICloudLinkMessageHandler for sendEvent message to cloud.
 *
 */
public interface ISendEventHandler extends ICloudLinkMessageHandler<Boolean>
{
  /**
   * Add events to the sendEvent array, with either a <i>BEvent</i>, <i>BComponentEvent</i> or <i>CommandEvent</i>.
   *
   @param event with message content.
   @return payload size for individual item
   */
  int add(BEvent event);
  /**
   * Each overload also returns the payload size of the item it added.
   */
  int add(BComponentEvent event);
  int add(CommandEvent event);

  /**
   * Static, so it is called on the interface and is not inherited by implementations.
   */
  static String getOperationId()
  {
    return "sendEvent";
  }
}
