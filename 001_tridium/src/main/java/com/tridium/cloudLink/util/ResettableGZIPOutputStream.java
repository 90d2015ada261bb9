package com.tridium.cloudLink.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP compression into memory. Each reset() starts a new gzip stream (header, deflate data and
 * trailer written anew) in an emptied buffer.
 */
public class ResettableGZIPOutputStream
  extends OutputStream
  implements IResettableCompressionStream
{
  public ResettableGZIPOutputStream()
    throws IOException
  {
    gzip = new GZIPOutputStream(buffer);
  }

  @Override
  public void write(int b)
    throws IOException
  {
    gzip.write(b);
  }

  @Override
  public void write(byte[] data)
    throws IOException
  {
    gzip.write(data, 0, data.length);
  }

  @Override
  public void write(byte[] data, int offset, int length)
    throws IOException
  {
    gzip.write(data, offset, length);
  }

  @Override
  public void flush()
    throws IOException
  {
    gzip.flush();
  }

  @Override
  public void finish()
    throws IOException
  {
    gzip.finish();
  }

  @Override
  public byte[] toCompressedByteArray()
  {
    return buffer.toByteArray();
  }

  @Override
  public void reset()
    throws IOException
  {
    // Closing ends the old deflater; closing the in-memory buffer underneath does nothing.
    try
    {
      gzip.close();
    }
    finally
    {
      buffer.reset();
      gzip = new GZIPOutputStream(buffer);
    }
  }

  @Override
  public String getContentTypeExtension()
  {
    return CONTENT_TYPE_EXTENSION;
  }

  @Override
  public void close()
    throws IOException
  {
    gzip.close();
  }

  static final String CONTENT_TYPE_EXTENSION = "+gzip";

  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  private GZIPOutputStream gzip;
}
