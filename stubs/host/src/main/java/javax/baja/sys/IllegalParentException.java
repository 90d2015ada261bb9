// Stand-in for the host framework (javax.baja.sys).
package javax.baja.sys;

public class IllegalParentException
  extends LocalizableRuntimeException
{
  public IllegalParentException(String lexicon, String key) { super(lexicon, key); }
  public IllegalParentException(String lexicon, String key, Object[] args) { super(lexicon, key, args); }
}
