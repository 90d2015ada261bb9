// Stand-in for the host framework (com.tridium.nre.security): secret characters that are cleared
// when closed.
package com.tridium.nre.security;

import java.util.Arrays;

public final class SecretChars
  implements AutoCloseable
{
  /** Holds the chars (a copy of them when copy is true; else the array itself, cleared on close). */
  public SecretChars(char[] chars, boolean copy)
  {
    this.chars = copy ? chars.clone() : chars;
  }

  /** The chars; cleared once closed. */
  public char[] get() { return chars; }

  @Override
  public void close() { Arrays.fill(chars, '\0'); }

  private final char[] chars;
}
