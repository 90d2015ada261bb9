// Stand-in for the host framework (javax.baja.category): the categories a component is in.
package javax.baja.category;

import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Wraps a mask string; a null or empty mask gives the shared NULL mask.
 */
public final class BCategoryMask
  extends BSimple
{
  public static final BCategoryMask NULL = new BCategoryMask("");
  public static final BCategoryMask DEFAULT = NULL;

  public static BCategoryMask make(String mask) { return mask == null || mask.isEmpty() ? NULL : new BCategoryMask(mask); }

  private BCategoryMask(String mask) { this.mask = mask; }

  public boolean isNull() { return mask.isEmpty(); }

  @Override
  public String encodeToString() { return mask; }

  @Override
  public boolean equals(Object o) { return o instanceof BCategoryMask && ((BCategoryMask)o).mask.equals(mask); }

  @Override
  public int hashCode() { return mask.hashCode(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCategoryMask.class);

  private final String mask;
}
