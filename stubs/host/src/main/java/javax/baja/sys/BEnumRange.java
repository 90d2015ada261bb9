// Stand-in for the host framework (javax.baja.sys): the ordinals and tags an enum can take.
package javax.baja.sys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class BEnumRange
  extends BSimple
{
  public static final BEnumRange DEFAULT = new BEnumRange(new ArrayList<>(), new ArrayList<>(), null, null);
  public static final BEnumRange NULL = DEFAULT;

  public static BEnumRange make(String[] tags)
  {
    List<Integer> ords = new ArrayList<>();
    for (int i = 0; i < tags.length; i++) ords.add(i);
    return new BEnumRange(ords, Arrays.asList(tags), null, null);
  }

  public static BEnumRange make(int[] ordinals, String[] tags)
  {
    List<Integer> ords = new ArrayList<>();
    for (int o : ordinals) ords.add(o);
    return new BEnumRange(ords, Arrays.asList(tags), null, null);
  }

  BEnumRange(List<Integer> ordinals, List<String> tags, List<BEnum> values, Type frozenType)
  {
    this.ordinals = ordinals;
    this.tags = tags;
    this.values = values;
    this.frozenType = frozenType;
  }

  public int[] getOrdinals() { return ordinals.stream().mapToInt(Integer::intValue).toArray(); }

  public boolean isOrdinal(int ordinal) { return ordinals.contains(ordinal); }
  public boolean isTag(String tag) { return tags.contains(tag); }

  public String getTag(int ordinal)
  {
    int i = ordinals.indexOf(ordinal);
    return i < 0 ? String.valueOf(ordinal) : tags.get(i);
  }

  /**
   * Ignores the context and gives the plain tag, unlike the host framework, which localizes the
   * tag for display.
   */
  public String getDisplayTag(int ordinal, Context cx) { return getTag(ordinal); }

  public BEnum get(int ordinal) { return get(ordinal, true); }

  public BEnum get(int ordinal, boolean dynamicOk)
  {
    int i = ordinals.indexOf(ordinal);
    if (values != null)
    {
      if (i < 0) throw new InvalidEnumException("Invalid ordinal " + ordinal + " for " + frozenType);
      return values.get(i);
    }
    return BDynamicEnum.make(ordinal, this);
  }

  public BEnum get(String tag)
  {
    int i = tags.indexOf(tag);
    if (i < 0) throw new InvalidEnumException("Invalid tag " + tag);
    return values != null ? values.get(i) : BDynamicEnum.make(ordinals.get(i), this);
  }

  @Override
  public String encodeToString()
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < ordinals.size(); i++)
    {
      if (i > 0) sb.append(',');
      sb.append(tags.get(i)).append('=').append(ordinals.get(i));
    }
    return sb.toString();
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof BEnumRange && ((BEnumRange)o).ordinals.equals(ordinals) && ((BEnumRange)o).tags.equals(tags);
  }

  @Override
  public int hashCode() { return tags.hashCode(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumRange.class);

  private final List<Integer> ordinals;
  private final List<String> tags;
  private final List<BEnum> values;
  private final Type frozenType;
}
