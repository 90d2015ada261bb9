// Stand-in for the host framework (javax.baja.sys): an error whose text comes from a lexicon.
package javax.baja.sys;

import javax.baja.util.Lexicon;

public class LocalizableRuntimeException
  extends RuntimeException
{
  public LocalizableRuntimeException(String lexicon, String key)
  {
    this(lexicon, key, null, null);
  }

  public LocalizableRuntimeException(String lexicon, String key, Object[] args)
  {
    this(lexicon, key, args, null);
  }

  public LocalizableRuntimeException(String lexicon, String key, Object[] args, Throwable cause)
  {
    super(Lexicon.make(lexicon).getText(key, args), cause);
  }
}
