// Stand-in for the host framework (javax.baja.units): the units known by name (or by symbol, the
// form a unit is shown in); an unknown name is a unit whose symbol is its name.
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
    for (Map.Entry<String, String> e : SYMBOLS.entrySet())
      if (e.getValue().equals(name)) return new BUnit(e.getKey(), name);
    return new BUnit(name, SYMBOLS.getOrDefault(name, name));
  }
}
