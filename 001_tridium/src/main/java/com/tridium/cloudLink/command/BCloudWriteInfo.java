package com.tridium.cloudLink.command;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.control.enums.BPriorityLevel;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Knob;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Holds one cloud write on a control point: who wrote it, the value, and when it expires. It lives
 * in a "cloudWrite..." property on the point, next to a matching "writeLink..." link.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "source", type="BString", defaultValue="BString.DEFAULT", flags=Flags.READONLY),
  @NiagaraProperty(name = "expiration", type="BAbsTime", defaultValue="BAbsTime.DEFAULT", flags=Flags.READONLY),
  @NiagaraProperty(name = "value", type="BValue", defaultValue="BString.DEFAULT", flags=Flags.READONLY),
})
@NiagaraAction(name="clearCloudWrite", flags=Flags.HIDDEN)
public class BCloudWriteInfo extends BComponent
{
  /* ----------------------------------------------------------------------
   * Property "source"
   * ---------------------------------------------------------------------- */
  
  /**
   * Slot for the {@code source} property.
   * @see #getSource
   * @see #setSource
   */
  public static final Property source = newProperty(Flags.READONLY, BString.DEFAULT, null);
  
  /**
   * Get the {@code source} property.
   * @see #source
   */
  public String getSource() { return getString(source); }
  
  /**
   * Set the {@code source} property.
   * @see #source
   */
  public void setSource(String v) { setString(source, v, null); }
  
  /* ----------------------------------------------------------------------
   * Property "expiration"
   * ---------------------------------------------------------------------- */
  
  /**
   * Slot for the {@code expiration} property.
   * @see #getExpiration
   * @see #setExpiration
   */
  public static final Property expiration = newProperty(Flags.READONLY, BAbsTime.DEFAULT, null);
  
  /**
   * Get the {@code expiration} property.
   * @see #expiration
   */
  public BAbsTime getExpiration() { return (BAbsTime)get(expiration); }
  
  /**
   * Set the {@code expiration} property.
   * @see #expiration
   */
  public void setExpiration(BAbsTime v) { set(expiration, v, null); }
  
  /* ----------------------------------------------------------------------
   * Property "value"
   * ---------------------------------------------------------------------- */
  
  /**
   * Slot for the {@code value} property.
   * @see #getValue
   * @see #setValue
   */
  public static final Property value = newProperty(Flags.READONLY, BString.DEFAULT, null);
  
  /**
   * Get the {@code value} property.
   * @see #value
   */
  public BValue getValue() { return get(value); }
  
  /**
   * Set the {@code value} property.
   * @see #value
   */
  public void setValue(BValue v) { set(value, v, null); }
  
  /* ----------------------------------------------------------------------
   * Action "clearCloudWrite"
   * ---------------------------------------------------------------------- */
  
  /**
   * Slot for the {@code clearCloudWrite} action.
   * @see #clearCloudWrite()
   */
  public static final Action clearCloudWrite = newAction(Flags.HIDDEN, null);
  
  /**
   * Invoke the {@code clearCloudWrite} action.
   * @see #clearCloudWrite
   */
  public void clearCloudWrite() { invoke(clearCloudWrite, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BCloudWriteInfo.class);

  ///////////
  // Fields
  ///////////

  private Clock.Ticket resetTicket;

  // Cancelling the pending ticket keeps clearCloudWrite from firing after this component has
  // stopped.
  @Override
  public void stopped() throws Exception
  {
    super.stopped();
    if (resetTicket != null)
    {
      resetTicket.cancel();
    }
  }

  // Schedules clearCloudWrite to fire after the time left until the expiration, so expiration must
  // be set before this is called. Calling it again replaces the stored ticket without cancelling
  // the previous one.
  public void makeTicket()
  {
    BRelTime resetTime = BAbsTime.now().delta(getExpiration());
    resetTicket = Clock.schedule(this, resetTime, clearCloudWrite, null);
  }

  @SuppressWarnings("unused")
  public void doClearCloudWrite()
  {
    // The parent and the slot are read before anything is removed, because removing the property
    // detaches this component from the parent.
    BComponent parent = getParent().asComponent();
    Property property = getPropertyInParent();
    // Every "cloudWrite" in the slot name is replaced literally, so "cloudWriteIn8" becomes the
    // link name "writeLinkIn8".
    String linkName = CLOUD_WRITE.matcher(property.getName()).replaceAll(Matcher.quoteReplacement("writeLink"));
    parent.remove(linkName);
    parent.remove(property);

    // Clearing the ticket field means a later stop has nothing left to cancel.
    resetTicket = null;
  }

  // Reads the priority from the first knob that targets the parent point. A slot name of four
  // characters or fewer is taken as "in" plus a number: "in8" gives level_8 and "in16" gives
  // level_16. Any longer name counts as fallback. With no such knob, the result is none.
  public BPriorityLevel getPriority()
  {
    Knob[] knobs = getKnobs();
    for(Knob knob : knobs)
    {
      if (knob.getTargetComponent() == getParent())
      {
        String slotName = knob.getTargetSlotName();
        if (slotName.length() <= 4)
        {
          return BPriorityLevel.make("level_" + slotName.substring(2));
        }
        else
        {
          return BPriorityLevel.fallback;
        }
      }
    }

    return BPriorityLevel.none;
  }

  // LITERAL makes "cloudWrite" match as plain text, not as a regex.
  private static final Pattern CLOUD_WRITE = Pattern.compile("cloudWrite", Pattern.LITERAL);
}
