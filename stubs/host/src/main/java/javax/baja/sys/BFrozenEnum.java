// Stand-in for the host framework (javax.baja.sys): an enum whose values are the static final
// instances its class declares; a value's tag is the name of its field.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public abstract class BFrozenEnum
  extends BEnum
{
  protected BFrozenEnum(int ordinal) { this.ordinal = ordinal; }

  @Override
  public int getOrdinal() { return ordinal; }

  @Override
  public String getTag() { return getRange().getTag(ordinal); }

  @Override
  public BEnumRange getRange()
  {
    BEnumRange r = ranges.get(getClass());
    if (r == null)
    {
      List<Integer> ordinals = new ArrayList<>();
      List<String> tags = new ArrayList<>();
      List<BEnum> values = new ArrayList<>();
      for (Field f : getClass().getDeclaredFields())
      {
        if (!Modifier.isStatic(f.getModifiers()) || f.getType() != getClass()) continue;
        try
        {
          f.setAccessible(true);
          BFrozenEnum v = (BFrozenEnum)f.get(null);
          if (v == null || ordinals.contains(v.ordinal)) continue;
          ordinals.add(v.ordinal);
          tags.add(f.getName());
          values.add(v);
        }
        catch (IllegalAccessException e)
        {
          throw new IllegalStateException(e);
        }
      }
      r = new BEnumRange(ordinals, tags, values, getType());
      ranges.put(getClass(), r);
    }
    return r;
  }

  @Override
  public BObject decodeFromString(String s) { return getRange().get(s); }

  @Override
  public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((BFrozenEnum)o).ordinal == ordinal; }

  @Override
  public int hashCode() { return ordinal; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFrozenEnum.class);

  private static final ClassValueMap ranges = new ClassValueMap();
  private final int ordinal;

  private static final class ClassValueMap extends java.util.concurrent.ConcurrentHashMap<Class<?>, BEnumRange> {}
}
