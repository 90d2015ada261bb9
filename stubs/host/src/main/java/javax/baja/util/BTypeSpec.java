// Stand-in for the host framework (javax.baja.util): a "module:TypeName" reference to a type.
package javax.baja.util;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BTypeSpec
  extends BSimple
{
  public static final BTypeSpec NULL = new BTypeSpec("", "");
  public static final BTypeSpec DEFAULT = NULL;

  public static BTypeSpec make(String spec)
  {
    if (spec == null || spec.isEmpty() || spec.equals("null")) return NULL;
    int i = spec.indexOf(':');
    if (i < 0) throw new IllegalArgumentException("Invalid type spec: " + spec);
    return new BTypeSpec(spec.substring(0, i), spec.substring(i + 1));
  }

  public static BTypeSpec make(String module, String type) { return new BTypeSpec(module, type); }

  public static BTypeSpec make(Type type) { return make(type.getModuleName(), type.getTypeName()); }

  private BTypeSpec(String module, String type)
  {
    this.module = module;
    this.type = type;
  }

  public boolean isNull() { return module.isEmpty(); }
  public String getModuleName() { return module; }
  public String getTypeName() { return type; }
  public Type getResolvedType() { return Sys.getType(toString()); }
  public TypeInfo getTypeInfo() { return getResolvedType().getTypeInfo(); }
  public BObject getInstance() { return getResolvedType().getInstance(); }

  @Override
  public String encodeToString() { return isNull() ? "null" : module + ":" + type; }

  @Override
  public BObject decodeFromString(String s) { return make(s); }

  @Override
  public String toString(Context cx) { return encodeToString(); }

  @Override
  public String toString() { return encodeToString(); }

  @Override
  public boolean equals(Object o) { return o instanceof BTypeSpec && o.toString().equals(toString()); }

  @Override
  public int hashCode() { return toString().hashCode(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTypeSpec.class);

  private final String module;
  private final String type;
}
