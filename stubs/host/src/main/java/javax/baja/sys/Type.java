// Stand-in for the host framework (javax.baja.sys): the host's type of a class, with its module,
// name and frozen slots.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import javax.baja.registry.ModuleInfo;
import javax.baja.registry.TypeInfo;
import javax.baja.util.BTypeSpec;

public final class Type
{
  Type(Class<?> cls, Type superType)
  {
    this.cls = cls;
    this.superType = superType;
    this.moduleName = Sys.moduleOf(cls);
    String simple = cls.getSimpleName();
    this.typeName = simple.length() > 1 && simple.charAt(0) == 'B' && Character.isUpperCase(simple.charAt(1))
      ? simple.substring(1) : simple;
  }

  /**
   * The frozen slots: the super type's, then the class's own static slot fields, in order; a field
   * with the name of an inherited slot overrides it. Collected on first use, once every slot field
   * of the class is set (a class may load its type before declaring its slots).
   */
  synchronized List<Slot> slots()
  {
    if (slots != null) return slots;
    List<Slot> out = new ArrayList<>();
    if (superType != null) out.addAll(superType.slots());
    boolean complete = true;
    for (Field f : cls.getDeclaredFields())
    {
      if (!Modifier.isStatic(f.getModifiers()) || !Slot.class.isAssignableFrom(f.getType())) continue;
      try
      {
        f.setAccessible(true);
        Slot s = (Slot)f.get(null);
        if (s == null) { complete = false; continue; }
        if (s.declaringType == null)
        {
          s.name = f.getName();
          s.declaringType = this;
        }
        if (s.declaringType != this) continue;
        int i = indexOf(out, s.name);
        if (i >= 0) out.set(i, s); else out.add(s);
      }
      catch (ReflectiveOperationException | RuntimeException e)
      {
        // not a slot of this type
      }
    }
    if (complete) slots = out;
    return out;
  }

  /** True once every slot field of the class was set when the slots were collected. */
  synchronized boolean slotsCollected() { return slots != null; }

  private static int indexOf(List<Slot> list, String name)
  {
    for (int i = 0; i < list.size(); i++) if (list.get(i).name.equals(name)) return i;
    return -1;
  }

  public Class<?> getTypeClass() { return cls; }
  public String getTypeName() { return typeName; }
  public String getModuleName() { return moduleName; }
  public ModuleInfo getModule() { return new ModuleInfo(moduleName); }
  public Type getSuperType() { return superType; }
  public BTypeSpec getTypeSpec() { return BTypeSpec.make(moduleName, typeName); }
  public TypeInfo getTypeInfo() { return Sys.getRegistry().getTypeInfo(this); }
  public String getVendorVersion() { return Sys.getBajaVersion(); }
  public String getDisplayName(Context cx) { return typeName; }
  public boolean isAbstract() { return Modifier.isAbstract(cls.getModifiers()); }
  public boolean isInterface() { return cls.isInterface(); }
  public boolean isSimple() { return BSimple.class.isAssignableFrom(cls); }
  public boolean isComplex() { return BComplex.class.isAssignableFrom(cls); }
  public boolean isComponent() { return BComponent.class.isAssignableFrom(cls); }

  public boolean is(Type t) { return t != null && t.cls.isAssignableFrom(cls); }
  public boolean is(TypeInfo t) { return t != null && is(t.getType()); }

  public Slot[] getSlots() { return slots().toArray(new Slot[0]); }

  public Slot getSlot(String name)
  {
    List<Slot> list = slots();
    int i = indexOf(list, name);
    return i < 0 ? null : list.get(i);
  }

  /** A new instance: a new object for complexes, the DEFAULT for simples. */
  public BObject getInstance()
  {
    try
    {
      if (!BComplex.class.isAssignableFrom(cls))
      {
        try
        {
          Field f = cls.getField("DEFAULT");
          if (Modifier.isStatic(f.getModifiers())) return (BObject)f.get(null);
        }
        catch (NoSuchFieldException e)
        {
          // fall through to the constructor
        }
      }
      var ctor = cls.getDeclaredConstructor();
      // privileged: the host's own reflection, also on threads without permissions (the common pool's)
      AccessController.doPrivileged((PrivilegedAction<Void>)() -> { ctor.setAccessible(true); return null; });
      return (BObject)ctor.newInstance();
    }
    catch (ReflectiveOperationException e)
    {
      throw new TypeException("Cannot make instance of " + this, e);
    }
  }

  @Override
  public String toString() { return moduleName + ":" + typeName; }

  final Class<?> cls;
  final Type superType;
  final String moduleName;
  final String typeName;
  private List<Slot> slots;
}
