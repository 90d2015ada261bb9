/*
 * Subscribes and unsubscribes control points for cloud commands through one static Subscriber
 * whose event handler does nothing, so the subscription exists for its effect on the point rather
 * than to deliver events. Both helpers look up the point and check read permission first. They
 * return true only when the subscribe or unsubscribe call was made, and false for a missing or
 * unreadable point.
 */
package com.tridium.cloudLink.command;

import com.tridium.cloudLink.CloudLinkUtils;

import javax.baja.control.BControlPoint;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Context;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base class of point subscription commands
 */
@NiagaraType
public abstract class BSubscribePointCommand extends BCommand {

  protected Boolean subscribePoint(String messageId, String pointId, Context cx) {
    BControlPoint point = CloudLinkUtils.findPoint(messageId, pointId);
    if (point != null && CloudLinkUtils.isPointReadAllowed(point, cx)) {
      cloudPointSubscriber.subscribe(point);
      return true;
    }
    return false;
  }

  protected Boolean unSubscribePoint(String messageId, String pointId, Context cx) {
    BControlPoint point = CloudLinkUtils.findPoint(messageId, pointId);
    if (point != null && CloudLinkUtils.isPointReadAllowed(point, cx)) {
      cloudPointSubscriber.unsubscribe(point);
      return true;
    }
    return false;
  }

  static class CloudPointSubscriber extends Subscriber{
    public void event(BComponentEvent event){
      // keeps points subscribed; events are ignored
    }
  }

  /**
   * Because this field is static, every subscribe command instance uses the same subscriber, so an
   * unsubscribe issued through any instance acts on a point that another instance subscribed.
   */
  private static final CloudPointSubscriber cloudPointSubscriber = new CloudPointSubscriber();


  public Type getType(){
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BSubscribePointCommand.class);



}
