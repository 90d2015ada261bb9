// Stand-in for the host framework (javax.baja.naming): a list of ords, encoded joined by "\n".
package javax.baja.naming;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BOrdList
  extends BSimple
{
  public static final BOrdList NULL = new BOrdList(new BOrd[0]);
  public static final BOrdList DEFAULT = NULL;

  public static BOrdList make(BOrd ord) { return new BOrdList(new BOrd[] { ord }); }
  public static BOrdList make(BOrd[] ords) { return ords.length == 0 ? NULL : new BOrdList(ords.clone()); }

  public static BOrdList make(String s)
  {
    List<BOrd> out = new ArrayList<>();
    for (String part : s.split("\n")) if (!part.trim().isEmpty()) out.add(BOrd.make(part.trim()));
    return make(out.toArray(new BOrd[0]));
  }

  public static BOrdList add(BOrdList list, BOrd ord)
  {
    BOrd[] a = Arrays.copyOf(list.ords, list.ords.length + 1);
    a[a.length - 1] = ord;
    return new BOrdList(a);
  }

  private BOrdList(BOrd[] ords) { this.ords = ords; }

  public int size() { return ords.length; }
  public BOrd get(int i) { return ords[i]; }
  public boolean isNull() { return ords.length == 0; }
  public BOrd[] toArray() { return ords.clone(); }

  @Override
  public String encodeToString()
  {
    StringBuilder sb = new StringBuilder();
    for (BOrd o : ords) sb.append(sb.length() == 0 ? "" : "\n").append(o);
    return sb.toString();
  }

  @Override
  public BObject decodeFromString(String s) { return make(s); }

  @Override
  public String toString() { return encodeToString(); }

  @Override
  public boolean equals(Object o) { return o instanceof BOrdList && Arrays.equals(((BOrdList)o).ords, ords); }

  @Override
  public int hashCode() { return Arrays.hashCode(ords); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrdList.class);

  private final BOrd[] ords;
}
