// Stand-in for the host framework (javax.baja.alarm): how an alarm source describes its alarms
// (source name, alarm class, texts of the offnormal and normal transitions).
package javax.baja.alarm;

import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

public class BAlarmSourceInfo
  extends BStruct
{
  public static final Property alarmClass = newProperty(0, "defaultAlarmClass", null);
  public static final Property sourceName = newProperty(0, BFormat.make("%parent.displayName%"), null);
  public static final Property toOffnormalText = newProperty(0, BFormat.make(""), null);
  public static final Property toNormalText = newProperty(0, BFormat.make(""), null);

  public String getAlarmClass() { return getString(alarmClass); }
  public void setAlarmClass(String v) { setString(alarmClass, v, null); }
  public BFormat getSourceName() { return (BFormat)get(sourceName); }
  public void setSourceName(BFormat v) { set(sourceName, v, null); }
  public BFormat getToOffnormalText() { return (BFormat)get(toOffnormalText); }
  public void setToOffnormalText(BFormat v) { set(toOffnormalText, v, null); }
  public BFormat getToNormalText() { return (BFormat)get(toNormalText); }
  public void setToNormalText(BFormat v) { set(toNormalText, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmSourceInfo.class);

  public BAlarmSourceInfo() {}

  /**
   * The alarm data of a transition to a state: the source name formatted against this info (so
   * "%parent.displayName%" names the source), and msgText, the transition's text pattern, which
   * readers of the record format against it.
   */
  public BFacets makeAlarmData(BSourceState state)
  {
    BFormat text = BSourceState.normal.equals(state) ? getToNormalText() : getToOffnormalText();
    return BFacets.make(
      "sourceName", BString.make(String.valueOf(getSourceName().format(this))),
      "msgText", BString.make(text.toString(null)));
  }
}
