package com.tridium.cloudLink.history;

import com.tridium.cloudLink.util.ICloudLinkBatchContainer;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates history items in batches: each batch takes items until its container is full or the
 * items run out; the batch taken when they run out is the final one. abort() ends the iteration
 * after the current batch.
 */
public class HistoryBatchIterator<B>
  implements Iterator<B>
{
  public HistoryBatchIterator(HistoryItemIterator items, ICloudLinkBatchContainer<B, HistoryItemWrapper> container)
  {
    this.items = items;
    this.container = container;
  }

  /**
   * Stops the iteration: no further batch is made, and the cursor being read is closed.
   */
  public void abort()
  {
    aborted = true;
    items.close();
  }

  @Override
  public boolean hasNext()
  {
    return !aborted && (container.hasData() || items.hasNext());
  }

  @Override
  public B next()
  {
    if (!hasNext())
    {
      throw new NoSuchElementException();
    }
    while (items.hasNext())
    {
      if (container.add(items.next()))
      {
        return container.getBatch(!items.hasNext());
      }
    }
    return container.getBatch(true);
  }

  private final HistoryItemIterator items;
  private final ICloudLinkBatchContainer<B, HistoryItemWrapper> container;
  private volatile boolean aborted;
}
