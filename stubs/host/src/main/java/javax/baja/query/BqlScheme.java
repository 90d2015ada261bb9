// Stand-in for the host framework (javax.baja.query): the "bql:" ord scheme, "select [columns]
// [from module:Type]". Over a component base the rows are the components below it (of that type
// when "from" is given); over the history database ("history:" before it) the rows are its
// histories. With columns, each cell is the row's property of that name ("toPathString" is the
// row's slot path below the base: in the station, or in a remote station; "id" of a history is
// its id; a history's other columns are its config's properties); without columns the rows are
// the objects themselves.
package javax.baja.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdScheme;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.naming.SyntaxException;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.collection.BListTable;

public class BqlScheme
  implements OrdScheme
{
  public BqlScheme() {}

  @Override
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    String body = query.getBody().trim();
    String lower = body.toLowerCase(Locale.ROOT);
    if (!lower.startsWith("select")) throw new SyntaxException("Expected select in bql: " + body);
    String rest = body.substring(6).trim();
    String from = null;
    Matcher m = FROM.matcher(rest);
    if (m.find())
    {
      from = rest.substring(m.end()).trim();
      rest = rest.substring(0, m.start()).trim();
    }
    List<String> columns = new ArrayList<>();
    for (String c : rest.split(",")) if (!c.trim().isEmpty()) columns.add(c.trim());

    Context cx = base == null ? null : base.getContext();
    Object b = base == null ? null : base.get();
    List<Object> rows = new ArrayList<>();
    BHistoryDatabase db = b instanceof BHistoryDatabase ? (BHistoryDatabase)b
      : b instanceof BHistoryService ? ((BHistoryService)b).getDatabase() : null;
    if (db != null)
    {
      for (BIHistory h : db.getHistories()) rows.add(h);
    }
    else
    {
      BComponent root = b instanceof BComponent ? (BComponent)b : Sys.getStation();
      Type type = from == null || from.isEmpty() ? null : Sys.getType(from);
      if (root != null)
      {
        for (BComponent c : root.descendants(BComponent.class))
        {
          if (type == null || c.getType().is(type)) rows.add(c);
        }
      }
    }
    return new OrdTarget(new Table(rows, new ColumnList(columns), b instanceof BComplex ? (BComplex)b : null, cx), cx);
  }

  private static final Pattern FROM = Pattern.compile("(?i)(^|\\s)from(\\s|$)");

  /** The rows of a bql query and their cells. */
  static final class Table
    extends BListTable<Object>
  {
    Table(List<Object> rows, ColumnList columns, BComplex base, Context cx)
    {
      super(rows, cx);
      this.columns = columns;
      this.baseDepth = base == null || base.getSlotPath() == null ? 0 : base.getSlotPath().depth();
    }

    @Override
    public ColumnList getColumns() { return columns; }

    @Override
    protected Object cellValue(Object row, Column column)
    {
      String name = column.getName();
      if (row instanceof BIHistory)
      {
        BIHistory h = (BIHistory)row;
        if (name.equals("id")) return h.getId();
        return property(h.getConfig(), name);
      }
      if (row instanceof BComplex && name.equals("toPathString"))
      {
        SlotPath path = ((BComplex)row).getSlotPath();
        return path == null ? null : new SlotPath("slot", Arrays.copyOfRange(path.getNames(), baseDepth, path.depth())).getBody();
      }
      return property(row, name);
    }

    private static Object property(Object o, String name)
    {
      if (!(o instanceof BComplex)) return null;
      Property p = ((BComplex)o).getProperty(name);
      return p == null ? null : ((BComplex)o).get(p);
    }

    private final ColumnList columns;
    private final int baseDepth;
  }
}
