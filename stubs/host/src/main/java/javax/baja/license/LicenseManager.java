// Stand-in for the host framework (javax.baja.license): the station's licence. This stand-in
// has no licence file: every feature it is asked for is not licensed.
package javax.baja.license;

public final class LicenseManager
{
  public static final LicenseManager INSTANCE = new LicenseManager();

  private LicenseManager() {}

  public Feature getFeature(String vendor, String name)
  {
    return new Feature(vendor, name);
  }
}
