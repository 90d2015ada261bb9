package com.tridium.cloudLink.history;

import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.util.ICloudLinkBatchContainer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BAbsTime;

/**
 * Batches history records into messages through a message handler's add and toMessage. A batch
 * is full once the handler reports a message size at or above the maximum.
 */
public class HistoryItemBatchContainer
  implements ICloudLinkBatchContainer<HistoryBatchWrapper, HistoryItemWrapper>
{
  /**
   * @param maxMessageSize the message size at which a batch is full
   * @param toMessage builds the message of the current batch; its argument is true for the last
   * @param add adds an item to the current batch and returns the message size so far
   */
  public HistoryItemBatchContainer(int maxMessageSize,
                                   Function<Boolean, IMessage> toMessage,
                                   ToIntFunction<HistoryItemWrapper> add)
  {
    this.maxMessageSize = maxMessageSize;
    this.toMessage = toMessage;
    this.add = add;
  }

  @Override
  public boolean add(HistoryItemWrapper item)
  {
    int size = add.applyAsInt(item);

    BHistoryRecord record = item.getItem().getRecord();
    String key = item.getItem().getHistoryId().encodeToString();
    BAbsTime last = lastTimes.get(key);
    if (last == null || last.getMillis() < record.getTimestamp().getMillis())
    {
      lastTimes.put(key, record.getTimestamp());
    }

    return size >= maxMessageSize;
  }

  @Override
  public boolean hasData()
  {
    return !lastTimes.isEmpty();
  }

  @Override
  public HistoryBatchWrapper getBatch(boolean isFinal)
  {
    HistoryBatchWrapper batch = new HistoryBatchWrapper(toMessage.apply(isFinal), lastTimes);
    lastTimes = new HashMap<>();
    return batch;
  }

  private final int maxMessageSize;
  private final Function<Boolean, IMessage> toMessage;
  private final ToIntFunction<HistoryItemWrapper> add;
  private Map<String, BAbsTime> lastTimes = new HashMap<>();
}
