// Stand-in for the host framework (javax.baja.collection): a table, rows read through a cursor.
package javax.baja.collection;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BITable<T>
  extends BInterface
{
  Type TYPE = Sys.loadType(BITable.class);

  /** A new cursor over the rows. */
  TableCursor<T> cursor();

  /** The columns of the rows (empty when the rows are plain objects). */
  ColumnList getColumns();
}
