// Stand-in for the host framework (com.tridium.program): a component of the program module, whose
// user-written code remote provisioning must not install.
package com.tridium.program;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BProgram
  extends BComponent
{
  public BProgram() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProgram.class);
}
