// Stand-in for the host framework (javax.baja.query): the entities a query found.
package javax.baja.query;

import java.util.List;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.BIEntity;

import com.tridium.collection.BListTable;

public class BQueryResult
  extends BListTable<BIEntity>
{
  public BQueryResult(List<BIEntity> entities, Context cx) { super(entities, cx); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BQueryResult.class);
}
