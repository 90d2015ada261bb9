// Stand-in for the host framework (com.tridium.nre.security): decrypts a stream written by
// PBEEncryptingOutputStream; a wrong passphrase fails in the constructor with an IOException
// (and closes the given stream).
package com.tridium.nre.security;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.CipherInputStream;

import com.tridium.nre.security.io.PbeFormat;

public class PBEDecryptingInputStream
  extends FilterInputStream
{
  public PBEDecryptingInputStream(InputStream in, SecretChars passphrase) throws IOException
  {
    super(open(in, passphrase));
  }

  private static InputStream open(InputStream in, SecretChars passphrase) throws IOException
  {
    try
    {
      return new CipherInputStream(in, PbeFormat.readHeader(in, passphrase.get()));
    }
    catch (IOException | RuntimeException e)
    {
      in.close();
      throw e;
    }
  }
}
