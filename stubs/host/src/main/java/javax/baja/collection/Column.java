// Stand-in for the host framework (javax.baja.collection): a named column of a table.
package javax.baja.collection;

public final class Column
{
  public Column(String name) { this.name = name; }

  public String getName() { return name; }

  @Override
  public String toString() { return name; }

  private final String name;
}
