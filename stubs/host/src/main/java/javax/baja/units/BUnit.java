// Stand-in for the host framework (javax.baja.units): a unit of measure, known by name, shown by
// its symbol.
package javax.baja.units;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BUnit
  extends BSimple
{
  public static final BUnit NULL = new BUnit("null", "");
  public static final BUnit DEFAULT = NULL;

  /** The unit of this name (see UnitDatabase). */
  public static BUnit getUnit(String name) { return UnitDatabase.getUnit(name); }

  BUnit(String name, String symbol)
  {
    this.name = name;
    this.symbol = symbol;
  }

  public String getUnitName() { return name; }
  public String getSymbol() { return symbol; }
  public boolean isNull() { return this == NULL; }

  @Override
  public String encodeToString() { return name; }

  @Override
  public BObject decodeFromString(String s) { return getUnit(s); }

  @Override
  public String toString() { return symbol; }

  @Override
  public boolean equals(Object o) { return o instanceof BUnit && ((BUnit)o).name.equals(name); }

  @Override
  public int hashCode() { return name.hashCode(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUnit.class);

  private final String name;
  private final String symbol;
}
