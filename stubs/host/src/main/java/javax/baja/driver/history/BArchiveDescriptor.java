// Stand-in for the host framework (javax.baja.driver.history): a component of a device that
// describes a history archived between the station and the device; its execute action runs the
// transfer.
package javax.baja.driver.history;

import javax.baja.driver.BDevice;
import javax.baja.history.BHistoryId;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BArchiveDescriptor
  extends BComponent
{
  public static final Property historyId = newProperty(0, BHistoryId.NULL, null);
  public BHistoryId getHistoryId() { return (BHistoryId)get(historyId); }
  public void setHistoryId(BHistoryId v) { set(historyId, v, null); }

  public static final Action execute = newAction(0, null);
  public void execute() { invoke(execute, null, null); }

  public BArchiveDescriptor() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BArchiveDescriptor.class);

  public void doExecute() {}

  /** The device this descriptor is under, or null. */
  public BDevice getDevice()
  {
    for (BComplex c = getParent(); c != null; c = c.getParent())
    {
      if (c instanceof BDevice) return (BDevice)c;
    }
    return null;
  }
}
