// Stand-in for the host framework (javax.baja.util): turns a value of one type into another.
// This base converter passes the value on unchanged.
package javax.baja.util;

import javax.baja.sys.BObject;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BConverter
  extends BStruct
{
  public static final BConverter DEFAULT = new BConverter();

  public BConverter() {}

  public boolean canConvert(Type from, Type to) { return false; }

  public BObject convert(BObject from, BObject to, Context cx) { return from; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConverter.class);
}
