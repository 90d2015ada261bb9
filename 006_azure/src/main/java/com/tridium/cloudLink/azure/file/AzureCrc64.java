package com.tridium.cloudLink.azure.file;

/**
 * The CRC-64 that Azure blob storage checks in the x-ms-content-crc64 header: polynomial
 * 0xAD93D23594C93659 (reflected 0x9A6C9329AC4BC9B5), reflected input and output, initial value and
 * final xor all ones. The header carries the 8 bytes of the value in little-endian order, base64
 * encoded.
 */
final class AzureCrc64
{
  private AzureCrc64() {}

  /**
   * Computes the CRC of the first length bytes of data.
   *
   * @return the 8 bytes of the CRC, least significant first.
   */
  static byte[] hash(byte[] data, int length)
  {
    long crc = ~0L;
    for (int i = 0; i < length; i++)
    {
      crc = TABLE[(int)((crc ^ data[i]) & 0xFF)] ^ (crc >>> 8);
    }
    crc = ~crc;

    byte[] out = new byte[8];
    for (int i = 0; i < 8; i++)
    {
      out[i] = (byte)(crc >>> (8 * i));
    }
    return out;
  }

  private static final long POLY = 0x9A6C9329AC4BC9B5L;
  private static final long[] TABLE = new long[256];

  static
  {
    for (int n = 0; n < 256; n++)
    {
      long c = n;
      for (int k = 0; k < 8; k++)
      {
        c = (c & 1) != 0 ? (c >>> 1) ^ POLY : c >>> 1;
      }
      TABLE[n] = c;
    }
  }
}
