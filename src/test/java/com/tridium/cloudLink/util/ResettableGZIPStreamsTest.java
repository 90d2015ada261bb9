package com.tridium.cloudLink.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipException;

import org.junit.jupiter.api.Test;

/** The resettable GZIP streams the transports compress and decompress payloads with. */
class ResettableGZIPStreamsTest
{
  @Test
  void eachPayloadAfterAResetDecompressesToItsOwnInput() throws IOException
  {
    byte[] first = "{\"points\":[1,2,3]}".repeat(50).getBytes(StandardCharsets.UTF_8);
    byte[] second = "second message".getBytes(StandardCharsets.UTF_8);
    ResettableGZIPOutputStream out = new ResettableGZIPOutputStream();

    byte[] c1 = compress(out, first);
    out.reset();
    byte[] c2 = compress(out, second);
    out.reset();
    byte[] c3 = compress(out, new byte[0]);

    ResettableGZIPInputStream in = new ResettableGZIPInputStream(c1);
    assertArrayEquals(first, readAll(in));
    in.reset(c2);
    assertArrayEquals(second, readAll(in), "nothing of the first payload is left");
    in.reset(c3);
    assertArrayEquals(new byte[0], readAll(in));

    assertThrows(ZipException.class, () -> in.reset(second), "a payload that is not gzip");
    in.reset(c2);
    assertArrayEquals(second, readAll(in), "usable again after a bad payload");
  }

  /** As the transport compresses a payload. */
  private static byte[] compress(IResettableCompressionStream out, byte[] payload) throws IOException
  {
    out.write(payload);
    out.finish();
    return out.toCompressedByteArray();
  }

  /** As the transport reads a payload back. */
  private static byte[] readAll(IResettableDecompressionStream in) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buff = new byte[16];
    for (int n; (n = in.read(buff, 0, buff.length)) != -1; ) bytes.write(buff, 0, n);
    return bytes.toByteArray();
  }
}
