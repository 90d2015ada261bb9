// Stand-in for the host framework (com.tridium.sys): the runtime's globals: the auditor (writes
// audit events to java.util.logging "audit") and the module manager (modules of the registry).
package com.tridium.sys;

import java.util.logging.Logger;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.registry.ModuleInfo;
import javax.baja.registry.TypeInfo;
import javax.baja.security.Auditor;
import javax.baja.sys.BObject;
import javax.baja.sys.ModuleException;
import javax.baja.sys.Sys;

public final class Nre
{
  private Nre() {}

  public static Auditor auditor = e -> Logger.getLogger("audit").info(String.valueOf(e));

  public static ModuleManager getModuleManager() { return MODULES; }

  public static final class ModuleManager
  {
    private ModuleManager() {}

    /** The module, when a type of the registry belongs to it; else ModuleException. */
    public ModuleInfo loadModule(String name, RuntimeProfile profile)
    {
      for (TypeInfo t : Sys.getRegistry().getConcreteTypes(BObject.TYPE.getTypeInfo()))
      {
        if (t.getModuleName().equals(name)) return t.getModule();
      }
      throw new ModuleException("Module not found: " + name);
    }
  }

  private static final ModuleManager MODULES = new ModuleManager();
}
