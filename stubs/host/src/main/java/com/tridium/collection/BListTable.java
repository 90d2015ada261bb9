// Stand-in for the host framework (com.tridium.collection): a table over a list of rows.
package com.tridium.collection;

import java.util.ArrayList;
import java.util.List;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.CursorException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BListTable<T>
  extends BObject
  implements BITable<T>
{
  public BListTable(List<T> rows, Context cx)
  {
    this.rows = new ArrayList<>(rows);
    this.cx = cx;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BListTable.class);

  @Override
  public TableCursor<T> cursor() { return new ListCursor(); }

  @Override
  public ColumnList getColumns() { return ColumnList.EMPTY; }

  /** The value of a row in a column; tables with columns override it. */
  protected Object cellValue(T row, Column column) { return null; }

  public List<T> getRows() { return rows; }

  private final class ListCursor
    implements TableCursor<T>
  {
    @Override
    public boolean next()
    {
      if (closed || index + 1 >= rows.size()) { index = rows.size(); return false; }
      index++;
      return true;
    }

    @Override
    public T get()
    {
      if (index < 0 || index >= rows.size()) throw new CursorException("No current row");
      return rows.get(index);
    }

    @Override
    public Cell cell(Column column) { return new Cell(column == null ? null : cellValue(get(), column)); }

    @Override
    public Context getContext() { return cx; }

    @Override
    public void close() { closed = true; }

    private int index = -1;
    private boolean closed;
  }

  private final List<T> rows;
  private final Context cx;
}
