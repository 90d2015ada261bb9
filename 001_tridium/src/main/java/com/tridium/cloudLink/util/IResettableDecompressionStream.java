package com.tridium.cloudLink.util;

import java.io.IOException;

/**
 * A decompressing stream that can be reused for one compressed payload after another.
 */
public interface IResettableDecompressionStream
{
  /**
   * Reads decompressed bytes of the current payload.
   *
   * @return the number of bytes read, or -1 at the end of the payload
   */
  int read(byte[] buffer, int offset, int length) throws IOException;

  /**
   * Starts decompressing a new payload.
   */
  void reset(byte[] payload) throws IOException;
}
