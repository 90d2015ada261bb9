// Stand-in for the host framework (javax.baja.collection): a cursor over the rows of a table; a
// row's cells are read by column.
package javax.baja.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Cursor;

public interface TableCursor<T>
  extends Cursor<T>, Iterable<T>
{
  /** The cell of the current row in a column. */
  default Cell cell(Column column)
  {
    throw new UnsupportedOperationException("This table has no columns");
  }

  /** The rows not read yet. */
  @Override
  default Iterator<T> iterator()
  {
    return new Iterator<T>()
    {
      @Override
      public boolean hasNext()
      {
        if (!ready) { more = TableCursor.this.next(); ready = true; }
        return more;
      }

      @Override
      public T next()
      {
        if (!hasNext()) throw new NoSuchElementException();
        ready = false;
        return TableCursor.this.get();
      }

      private boolean ready;
      private boolean more;
    };
  }

  default Stream<T> stream()
  {
    return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator(), Spliterator.ORDERED), false);
  }

  /** The value of a cell. */
  final class Cell
  {
    public Cell(Object value) { this.value = value; }

    public Object get() { return value; }

    /** The value as a data value; an empty cell reads as an empty string. */
    public BIDataValue toDataValue()
    {
      if (value instanceof BIDataValue) return (BIDataValue)value;
      if (value == null) return BString.DEFAULT;
      try
      {
        return BString.make(value instanceof BSimple ? ((BSimple)value).encodeToString() : value.toString());
      }
      catch (Exception e)
      {
        return BString.make(value.toString());
      }
    }

    @Override
    public String toString() { return String.valueOf(value); }

    private final Object value;
  }
}
