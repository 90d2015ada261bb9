package com.tridium.cloudLink.util;

import java.io.IOException;

/**
 * A compressing stream that can be reused: data written is compressed into memory until
 * finish(), the compressed bytes are taken, and reset() starts a new, empty compressed stream.
 */
public interface IResettableCompressionStream
{
  void write(byte[] data) throws IOException;

  /**
   * Ends the compressed stream; everything written is then in {@link #toCompressedByteArray()}.
   */
  void finish() throws IOException;

  /**
   * @return the compressed bytes written so far
   */
  byte[] toCompressedByteArray();

  /**
   * Drops the compressed bytes and starts a new compressed stream.
   */
  void reset() throws IOException;

  /**
   * @return the extension appended to a message's content type when its payload is compressed
   * this way
   */
  String getContentTypeExtension();
}
