// Stand-in for the host framework (javax.baja.collection): the columns of a table.
package javax.baja.collection;

import java.util.ArrayList;
import java.util.List;

public final class ColumnList
{
  public static final ColumnList EMPTY = new ColumnList(List.of());

  public ColumnList(List<String> names)
  {
    for (String n : names) columns.add(new Column(n));
  }

  /** The column of that name, or null. */
  public Column get(String name)
  {
    for (Column c : columns) if (c.getName().equals(name)) return c;
    return null;
  }

  public Column get(int index) { return columns.get(index); }
  public int size() { return columns.size(); }

  private final List<Column> columns = new ArrayList<>();
}
