package com.tridium.cloudLink.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * GZIP decompression of in-memory payloads. Each reset(byte[]) starts on a new payload.
 */
public class ResettableGZIPInputStream
  extends InputStream
  implements IResettableDecompressionStream
{
  /**
   * @throws IOException if the payload does not start with a gzip header
   */
  public ResettableGZIPInputStream(byte[] payload)
    throws IOException
  {
    gzip = new GZIPInputStream(new ByteArrayInputStream(payload));
  }

  /**
   * @return the content type extension of payloads this stream decompresses
   */
  public static String getContentTypeExtension()
  {
    return ResettableGZIPOutputStream.CONTENT_TYPE_EXTENSION;
  }

  @Override
  public int read()
    throws IOException
  {
    return gzip.read();
  }

  @Override
  public int read(byte[] buffer, int offset, int length)
    throws IOException
  {
    return gzip.read(buffer, offset, length);
  }

  @Override
  public void reset(byte[] payload)
    throws IOException
  {
    // Closing ends the old inflater.
    try
    {
      gzip.close();
    }
    finally
    {
      gzip = new GZIPInputStream(new ByteArrayInputStream(payload));
    }
  }

  @Override
  public void close()
    throws IOException
  {
    gzip.close();
  }

  private GZIPInputStream gzip;
}
