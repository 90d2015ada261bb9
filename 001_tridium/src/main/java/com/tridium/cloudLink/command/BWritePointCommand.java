/*
 * Carries out a cloud write by attaching a BCloudWriteInfo child to the point that holds the
 * converted value, the source and an expiration time, and then linking that child's value slot to
 * the point's input for the chosen priority. Two properties supply the priority and the duration
 * used when a request gives an invalid or empty one. A change hook keeps the priority default from
 * being none. Source, permission and writability are checked before anything is added to the
 * point.
 */
package com.tridium.cloudLink.command;

import com.tridium.cloudLink.CloudLinkUtils;

import java.util.logging.Level;

import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BIWritablePoint;
import javax.baja.control.enums.BPriorityLevel;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.Registry;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BConversionLink;
import javax.baja.sys.BDouble;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.InvalidEnumException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BConverter;

/**
 * A basic implementation of a "write point" command.
 */

@NiagaraType
@NiagaraProperties({
    @NiagaraProperty(
        name = "defaultPriority",
        type = "BPriorityLevel",
        defaultValue = "BPriorityLevel.fallback"
    ),
    @NiagaraProperty(
        name = "defaultDuration",
        type = "BRelTime",
        defaultValue = "BRelTime.makeMinutes(15)"
    )
})
public abstract class BWritePointCommand extends BCommand {

  // priority used when a request gives no valid one
  public static final Property defaultPriority = newProperty(0, BPriorityLevel.fallback, null);
  public BPriorityLevel getDefaultPriority() { return (BPriorityLevel)get(defaultPriority); }
  public void setDefaultPriority(BPriorityLevel v) { set(defaultPriority, v, null); }

  // duration used when a request gives none
  public static final Property defaultDuration = newProperty(0, BRelTime.makeMinutes(15), null);
  public BRelTime getDefaultDuration() { return (BRelTime)get(defaultDuration); }
  public void setDefaultDuration(BRelTime v) { set(defaultDuration, v, null); }

  // The default priority is reset from none to fallback only while the component is running, so
  // the ordinal that writePoint falls back to is a real level; edits made while the component is
  // stopped are left unchanged.
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);

    if (!isRunning())
    {
      return;
    }

    if(p.equals(defaultPriority)) {
      if(getDefaultPriority() == BPriorityLevel.none) {
        setDefaultPriority(BPriorityLevel.fallback);
      }
    }
  }

  // Returns false with nothing written when the source is null, the point is missing, write
  // permission is refused or the point is read-only. Otherwise the write is attached and linked,
  // and false comes back only when an enum string could not be resolved.
  protected boolean writePoint(String messageId, String pointId, Object objValue, int priority, BRelTime duration, String source, Context cx) {
    if(source == null) {
      log.info("Attempt to write point without source information, aborting "+messageId);
      return false;
    }

    BControlPoint point = CloudLinkUtils.findPoint(messageId, pointId);
    if (point != null && CloudLinkUtils.isPointWriteAllowed(point, cx)) {

      if (!(point instanceof BIWritablePoint)) {
        log.info(() -> String.format("Attempting to write read only point for [%s], aborting %s", pointId, messageId));
        return false;
      }

      boolean result = true;
      // Priorities outside 1 to 17, such as 0 or 18, are replaced by the ordinal of the default
      // priority level.
      if (priority < 1 || priority > 17) {
        priority = getDefaultPriority().getOrdinal();
      }

      // A missing or zero duration takes the default of 15 minutes unless that property is
      // changed; a negative duration is kept and later gets no ticket.
      if(duration == null || duration.getMillis() == 0) {
        duration = getDefaultDuration();
      }

      BCloudWriteInfo writeInfo = new BCloudWriteInfo();
      if ( objValue instanceof Number) {
        writeInfo.setValue(BDouble.make(((Number) objValue).doubleValue()));
      } else if (objValue instanceof String) {
        // For an enum point, a numeric string such as "2" is written as ordinal 2; any other
        // string is looked up as a tag in the enum's range, and if that lookup fails the raw
        // string is still written but the method returns false.
        if (point instanceof BEnumPoint) {
          Double numVal = null;
          try{
            numVal = Double.parseDouble(((String) objValue));
          } catch (NumberFormatException ignored){};
          if(numVal != null) {
            writeInfo.setValue(BDouble.make(numVal));
          } else{
            try {
              writeInfo.setValue(BDouble.make(((BEnumPoint) point).getEnum().getRange().get((String) objValue).getOrdinal()));
            } catch (InvalidEnumException ex) {
              result = false;
              writeInfo.setValue(BString.make((String) objValue));
              log.log(Level.CONFIG, "unable to convert string to enum " + commandId, log.isLoggable(Level.FINE) ? ex : null);
            }
          }
        } else {
          writeInfo.setValue(BString.make((String) objValue));
        }
      } else if (objValue instanceof Boolean) {
        writeInfo.setValue(BBoolean.make((Boolean)objValue));
      } else if (objValue instanceof BValue) {
        // a Niagara value is written as is; a converter link is chosen below if the types differ
        writeInfo.setValue(((BValue)objValue));
      } else {
        writeInfo.setValue(BString.make(objValue.toString()));
      }

      writeInfo.setSource(source);
      writeInfo.setExpiration(BAbsTime.now().add(duration));

      // Priority 17 targets the fallback slot and 1 to 16 target in1 to in16; for example,
      // priority 8 gives target in8, the info property cloudWriteIn8 and the link writeLinkIn8.
      String targetName = priority == 17 ? "fallback":"in"+priority;
      String name = "cloudWrite"+capitalize(targetName);

      Property property = point.getProperty(name);

      // Reusing an existing cloudWrite property for a priority replaces the earlier write at that
      // level instead of adding a second one.
      if(property == null) {
        point.add(name, writeInfo, 3);
      } else {
        point.set(property, writeInfo);
      }

      Type writeType = writeInfo.getValue().getType();
      Type targetType = (point.getProperty((targetName)).getType());

      Registry registry = Sys.getRegistry();
      TypeInfo adapters[] = registry.getAdapters(writeType.getTypeInfo(), targetType.getTypeInfo());

      BConverter converter = null;
      // find a converter that can serve a conversion link
      for (int i = adapters.length - 1; i >= 0; --i) {
        if (registry.isAgent(adapters[i], BConversionLink.TYPE.getTypeInfo())) {
          converter = (BConverter) adapters[i].getInstance();
          break;
        }
      }

      BLink link;
      if (converter != null) {
        link = new BConversionLink(writeInfo.getHandleOrd(), "value", targetName, true, converter);
      } else {
        link = new BLink(writeInfo.getHandleOrd(), "value", targetName, true);
      }
      point.add("writeLink"+capitalize(targetName), link, 2);

      actionLog.config(() -> String.format("Message id %s: point id %s is being set to %s at %s by %s", messageId, pointId, writeInfo.getValue().toString(), targetName, cx.getUser().getUsername()));

      // Only a positive duration makes a ticket on the write info, which ties it to the expiration
      // set above.
      if(duration.getMillis() > 0){
        writeInfo.makeTicket();
      }

      return result;
    }
    log.info(() -> String.format("Insufficient permissions to write point for [%s], aborting %s", pointId, messageId));
    return false;
  }

  // Upper-cases only the first character, so in8 becomes In8; it needs a non-empty name, which
  // both targetName forms provide.
  private static String capitalize(String name) {
    char[] chars = name.toCharArray();
    chars[0] = Character.toUpperCase(chars[0]);
    return new String(chars);
  }

  public Type getType() {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BWritePointCommand.class);
}
