package com.tridium.cloudLink.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.baja.collection.BITable;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.sys.BAbsTime;

import org.junit.jupiter.api.Test;

import com.tridium.collection.BListTable;

/** The iterators that cut the records of several histories into messages of a maximum size. */
class HistoryBatchIteratorTest
{
  static final BHistoryId A = BHistoryId.make("/station/A");
  static final BHistoryId B = BHistoryId.make("/station/B");

  List<Boolean> finals = new ArrayList<>();
  List<String> items = new ArrayList<>();

  private static BITable<BHistoryRecord> records(long... millis)
  {
    List<BHistoryRecord> list = new ArrayList<>();
    for (long m : millis)
    {
      BNumericTrendRecord r = new BNumericTrendRecord();
      r.setTimestamp(BAbsTime.make(m));
      r.setValue(m);
      list.add(r);
    }
    return new BListTable<>(list, null);
  }

  /** Batches of at most three records (each record adds one to the message size) of A (two records) then B (three). */
  private HistoryBatchIterator<HistoryBatchWrapper> batches()
  {
    Map<BHistoryId, BITable<BHistoryRecord>> histories = new LinkedHashMap<>();
    histories.put(A, records(1000, 2000));
    histories.put(B, records(3000, 4000, 5000));
    HistoryItemIterator iterator = new HistoryItemIterator("system", histories, Map.of(A, "cloudA", B, "cloudB"));
    int[] size = { 0 };
    HistoryItemBatchContainer container = new HistoryItemBatchContainer(3, isFinal ->
    {
      finals.add(isFinal);
      size[0] = 0;
      return null;
    }, item ->
    {
      items.add(item.getCloudId() + "@" + item.getItem().getRecord().getTimestamp().getMillis());
      return ++size[0];
    });
    return new HistoryBatchIterator<>(iterator, container);
  }

  @Test
  void recordsOfSeveralHistoriesAreCutIntoBatchesWithTheLastTimeOfEach()
  {
    HistoryBatchIterator<HistoryBatchWrapper> batches = batches();

    HistoryBatchWrapper first = batches.next();
    HistoryBatchWrapper last = batches.next();

    assertFalse(batches.hasNext());
    assertEquals(List.of("cloudA@1000", "cloudA@2000", "cloudB@3000", "cloudB@4000", "cloudB@5000"), items);
    assertEquals(List.of(false, true), finals, "only the batch that takes the last record is final");
    assertEquals(Map.of("/station/A", BAbsTime.make(2000), "/station/B", BAbsTime.make(3000)), first.getMessageLastTimes());
    assertEquals(Map.of("/station/B", BAbsTime.make(5000)), last.getMessageLastTimes());
  }

  @Test
  void abortEndsTheIterationAfterTheCurrentBatch()
  {
    HistoryBatchIterator<HistoryBatchWrapper> batches = batches();

    batches.next();
    batches.abort();

    assertFalse(batches.hasNext());
    assertEquals(3, items.size());
  }
}
