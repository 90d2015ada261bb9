// Stand-in for the host framework (javax.baja.sys): a service component. At its start the host
// checks the service's licence feature; a refused feature puts the service in fatal fault.
package javax.baja.sys;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.license.Feature;
import javax.baja.status.BStatus;

public abstract class BAbstractService
  extends BComponent
{
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public static final Property enabled = newProperty(0, true, null);

  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractService.class);

  public abstract Type[] getServiceTypes();

  /** The licence feature this service needs, or null when it needs none. */
  public Feature getLicenseFeature() { return null; }

  /** Run by the host at the service's start, before serviceStarted. */
  final void checkLicense()
  {
    fatalFault = false;
    Feature feature = getLicenseFeature();
    if (feature == null) return;
    try
    {
      feature.check();
    }
    catch (Exception e)
    {
      configFatal(e.getMessage());
    }
  }

  /** Puts the service in fatal fault: it stays faulted until it is started again. */
  public void configFatal(String cause)
  {
    fatalFault = true;
    log.log(Level.SEVERE, getType() + " fatal fault: " + cause);
    setFaultCause(cause);
    updateStatus();
  }

  public void configFail(String cause)
  {
    configFault = true;
    setFaultCause(cause);
    updateStatus();
  }

  public void configOk()
  {
    configFault = false;
    setFaultCause("");
    updateStatus();
  }

  public boolean isFatalFault() { return fatalFault; }
  public boolean isConfigFault() { return configFault; }
  public boolean isDisabled() { return getStatus().isDisabled(); }
  public boolean isFault() { return getStatus().isFault(); }

  public boolean isOperational()
  {
    BStatus s = getStatus();
    return isRunning() && !fatalFault && !s.isDisabled() && !s.isFault();
  }

  /** Sets the status from the enabled flag and the fault state. */
  public void updateStatus()
  {
    int bits = getStatus().getBits();
    if (getEnabled()) bits &= ~BStatus.DISABLED; else bits |= BStatus.DISABLED;
    if (fatalFault || configFault) bits |= BStatus.FAULT; else bits &= ~BStatus.FAULT;
    if (bits != getStatus().getBits()) setStatus(BStatus.make(bits));
  }

  public void serviceStarted() throws Exception {}
  public void serviceStopped() throws Exception {}

  /** The host recomputes the status when enabled changes, before the service's own changed(). */
  @Override
  public Object fw(int op, Object a, Object b, Object c, Object d)
  {
    if (op == 2 && enabled.equals(a)) updateStatus();
    return super.fw(op, a, b, c, d);
  }


  private static final Logger log = Logger.getLogger("sys.service");
  private volatile boolean fatalFault;
  private volatile boolean configFault;
}
