// Stand-in for the host framework (javax.baja.license): a licensed feature. No licence is
// installed, so check() always refuses.
package javax.baja.license;

public final class Feature
{
  Feature(String vendor, String name)
  {
    this.vendor = vendor;
    this.name = name;
  }

  public String getVendorName() { return vendor; }
  public String getFeatureName() { return name; }

  public void check() throws FeatureNotLicensedException
  {
    throw new FeatureNotLicensedException(vendor + ":" + name + " is not licensed");
  }

  @Override
  public String toString() { return vendor + ":" + name; }

  private final String vendor;
  private final String name;
}
