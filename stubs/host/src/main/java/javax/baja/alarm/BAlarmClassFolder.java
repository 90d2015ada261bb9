// Stand-in for the host framework (javax.baja.alarm): a folder of alarm classes and recipients
// under the alarm service.
package javax.baja.alarm;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

public class BAlarmClassFolder
  extends BFolder
{
  public BAlarmClassFolder() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmClassFolder.class);
}
