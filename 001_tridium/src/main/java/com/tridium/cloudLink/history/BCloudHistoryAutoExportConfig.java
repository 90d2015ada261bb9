package com.tridium.cloudLink.history;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BVector;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The export config that exports every history of the station, without listing them. It is off
 * until enabled.
 * <p>
 * The histories channel excludes histories it cannot export, each for a reason code (4: the
 * history has no cloud id while one is required), and lifts an exclusion once the reason is gone.
 * The exclusions are kept in memory and shown, by reason, in the excludedHistoryIds vector when
 * updateExcludedHistoryIdsVectors is called.
 */
@NiagaraType
@NiagaraProperty(
  name = "enabled",
  type = "boolean",
  defaultValue = "false",
  override = true
)
@NiagaraProperty(
  name = "excludedHistoryIds",
  type = "BVector",
  defaultValue = "new BVector()",
  flags = Flags.READONLY | Flags.TRANSIENT
)
public class BCloudHistoryAutoExportConfig
  extends BCloudHistoryExportConfig
{
  public static final Property enabled = newProperty(0, false, null);

  /**
   * Histories excluded from export, in one vector per reason code.
   */
  public static final Property excludedHistoryIds = newProperty(Flags.READONLY | Flags.TRANSIENT, new BVector(), null);
  public BVector getExcludedHistoryIds() { return (BVector)get(excludedHistoryIds); }
  public void setExcludedHistoryIds(BVector v) { set(excludedHistoryIds, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudHistoryAutoExportConfig.class);

  /**
   * @return every history of the station's history database while enabled, otherwise none
   */
  @Override
  public Set<BHistoryId> getHistoryIdSet()
  {
    if (!getEnabled())
    {
      return Collections.emptySet();
    }

    BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase historyDb = historyService == null ? null : historyService.getDatabase();
    if (historyDb == null)
    {
      return Collections.emptySet();
    }

    Set<BHistoryId> ids = new HashSet<>();
    for (BIHistory history : historyDb.getHistories())
    {
      ids.add(history.getId());
    }
    return ids;
  }

  /**
   * Excludes a history from export for a reason.
   */
  public void excludeHistoryId(BHistoryId historyId, int reason)
  {
    exclusions.computeIfAbsent(historyId, id -> new ConcurrentSkipListSet<>()).add(reason);
  }

  /**
   * Lifts the exclusion of a history for a reason; it stays excluded for any other reason.
   */
  public void removeExclusion(BHistoryId historyId, int reason)
  {
    exclusions.computeIfPresent(historyId, (id, reasons) ->
    {
      reasons.remove(reason);
      return reasons.isEmpty() ? null : reasons;
    });
  }

  /**
   * Shows the current exclusions in the excludedHistoryIds vector: a vector per reason code, named
   * "reason" and the code, holding the excluded history ids.
   */
  public void updateExcludedHistoryIdsVectors()
  {
    Map<Integer, BVector> byReason = new TreeMap<>();
    exclusions.forEach((historyId, reasons) ->
    {
      for (Integer reason : reasons)
      {
        byReason.computeIfAbsent(reason, r -> new BVector())
          .add(SlotPath.escape(historyId.toString()), historyId);
      }
    });

    BVector vectors = new BVector();
    byReason.forEach((reason, ids) -> vectors.add("reason" + reason, ids));
    setExcludedHistoryIds(vectors);
  }

  private final Map<BHistoryId, Set<Integer>> exclusions = new ConcurrentHashMap<>();
}
