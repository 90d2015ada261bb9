package com.tridium.cloudLink.util;

/**
 * Collects items of type {@code I} into batches of type {@code B}, one batch at a time, each no
 * bigger than the container's limit allows.
 */
public interface ICloudLinkBatchContainer<B, I>
{
  /**
   * Adds an item to the current batch.
   *
   * @return true if the batch has reached its limit and should be taken now
   */
  boolean add(I item);

  /**
   * @return true if the current batch holds any item
   */
  boolean hasData();

  /**
   * Takes the current batch; the container then starts an empty one.
   *
   * @param isFinal true if no more items will follow
   */
  B getBatch(boolean isFinal);
}
