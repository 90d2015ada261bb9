// Stand-in for the host framework (javax.baja.registry): a module of the installation.
package javax.baja.registry;

public final class ModuleInfo
{
  public ModuleInfo(String name) { this.name = name; }

  public String getModuleName() { return name; }

  @Override
  public String toString() { return name; }

  private final String name;
}
