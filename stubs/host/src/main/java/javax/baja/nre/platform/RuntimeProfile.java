// Stand-in for the host framework (javax.baja.nre.platform): the runtime profiles a module's parts
// are made for (rt: the station runtime).
package javax.baja.nre.platform;

public enum RuntimeProfile
{
  rt,
  ux,
  wb
}
