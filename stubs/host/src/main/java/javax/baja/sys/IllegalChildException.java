// Stand-in for the host framework (javax.baja.sys).
package javax.baja.sys;

public class IllegalChildException
  extends LocalizableRuntimeException
{
  public IllegalChildException(String lexicon, String key) { super(lexicon, key); }
  public IllegalChildException(String lexicon, String key, Object[] args) { super(lexicon, key, args); }
}
