// Stand-in for the host framework (javax.baja.units): the units known by name; an unknown name is
// a unit whose symbol is its name.
package javax.baja.units;

import java.util.Map;

public final class UnitDatabase
{
  private UnitDatabase() {}

  private static final Map<String, String> SYMBOLS = Map.of(
    "byte", "B",
    "millisecond", "ms",
    "second", "s",
    "minute", "min",
    "hour", "h",
    "percent", "%",
    "celsius", "\u00b0C",
    "fahrenheit", "\u00b0F");

  public static BUnit getUnit(String name)
  {
    if (name == null || name.isEmpty() || name.equals("null")) return BUnit.NULL;
    return new BUnit(name, SYMBOLS.getOrDefault(name, name));
  }
}
