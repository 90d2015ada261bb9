// Stand-in for the host framework (com.tridium.fox.sys.data): the data channel of a remote station
// connection: resolves ords and entity queries in the remote station, which is the station device's
// own subtree (see BNiagaraStation.resolveRemote). Entities come back with remote ords
// "nspace:<station name>|slot:<slot path>".
package com.tridium.fox.sys.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Relations;
import javax.baja.tag.Tags;

import com.tridium.nd.BNiagaraStation;

public class BDataChannel
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataChannel.class);

  /** The remote station this channel belongs to. */
  public BNiagaraStation getStation()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
    {
      if (p instanceof BNiagaraStation) return (BNiagaraStation)p;
    }
    throw new IllegalStateException("Data channel is not in a remote station");
  }

  /** What the ord resolves to in the remote station (a table for bql and history queries). */
  public BObject resolve(BOrd ord)
  {
    return getStation().resolveRemote(ord, null);
  }

  /**
   * The entities the ords find in the remote station, each ord checked by the validators first and
   * each entity passed by the filters; offset and limit (negative: no limit) page the result.
   */
  public List<Entity> resolveEntitiesToList(BOrdList ords, int offset, int limit,
    BIPreQueryValidator[] validators, BIPostQueryFilter[] filters)
  {
    BNiagaraStation station = getStation();
    List<Entity> found = new ArrayList<>();
    for (BOrd ord : ords.toArray())
    {
      if (validators != null) for (BIPreQueryValidator v : validators) v.validate(ord, null);
      BObject result = station.resolveRemote(ord, null);
      List<Object> rows = new ArrayList<>();
      if (result instanceof BITable)
      {
        try (TableCursor<?> c = ((BITable<?>)result).cursor())
        {
          while (c.next()) rows.add(c.get());
        }
      }
      else
      {
        rows.add(result);
      }
      for (Object row : rows)
      {
        if (!(row instanceof Entity)) continue;
        Entity e = (Entity)row;
        boolean ok = true;
        if (filters != null) for (BIPostQueryFilter f : filters) ok = ok && f.accept(e, null);
        if (ok) found.add(row instanceof BComponent ? new RemoteEntity((BComponent)row, station) : e);
      }
    }
    int from = Math.min(Math.max(offset, 0), found.size());
    int to = limit < 0 ? found.size() : Math.min(found.size(), from + limit);
    return new ArrayList<>(found.subList(from, to));
  }

  /** A component of the remote station, seen with its remote ord. */
  static final class RemoteEntity
    implements Entity
  {
    RemoteEntity(BComponent component, BNiagaraStation station)
    {
      this.component = component;
      this.station = station;
    }

    @Override
    public Tags tags() { return component.tags(); }

    @Override
    public Relations relations() { return component.relations(); }

    @Override
    public Optional<BOrd> getOrdToEntity()
    {
      SlotPath slot = component.getSlotPath();
      if (slot == null) return Optional.empty();
      SlotPath remote = new SlotPath("slot", Arrays.copyOfRange(slot.getNames(), station.getSlotPath().depth(), slot.depth()));
      return Optional.of(BOrd.make("nspace:" + station.getName() + "|" + remote));
    }

    @Override
    public String toString() { return String.valueOf(component.getSlotPath()); }

    private final BComponent component;
    private final BNiagaraStation station;
  }
}
