// Stand-in for the host framework (javax.baja.nre.security): the hardware security module of the
// platform. The stand-in's platform has none.
package javax.baja.nre.security;

public class HsmManager
{
  public HsmManager() {}

  public boolean hasHsmEngine() { return false; }
}
