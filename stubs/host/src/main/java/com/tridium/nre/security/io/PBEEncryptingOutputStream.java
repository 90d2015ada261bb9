// Stand-in for the host framework (com.tridium.nre.security.io): encrypts what is written to it
// with a passphrase (format: PbeFormat). A stream cipher: flush() passes on every byte written so
// far; close() closes the underlying stream.
package com.tridium.nre.security.io;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;

import com.tridium.nre.security.SecretChars;

public class PBEEncryptingOutputStream
  extends OutputStream
{
  public PBEEncryptingOutputStream(OutputStream out, SecretChars passphrase) throws IOException
  {
    this.out = out;
    this.cipher = PbeFormat.writeHeader(out, passphrase.get());
  }

  @Override
  public void write(int b) throws IOException
  {
    write(new byte[] { (byte)b }, 0, 1);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException
  {
    byte[] enc = cipher.update(b, off, len);
    if (enc != null) out.write(enc);
  }

  @Override
  public void flush() throws IOException
  {
    out.flush();
  }

  @Override
  public void close() throws IOException
  {
    try
    {
      byte[] rest = cipher.doFinal();
      if (rest.length > 0) out.write(rest);
    }
    catch (java.security.GeneralSecurityException e)
    {
      throw new IOException(e);
    }
    finally
    {
      out.close();
    }
  }

  private final OutputStream out;
  private final Cipher cipher;
}
