// Stand-in for the host framework (javax.baja.sys): an icon, by its image ord.
package javax.baja.sys;

public final class BIcon
  extends BSimple
{
  public static final BIcon DEFAULT = new BIcon("");

  public static BIcon make(String ord) { return new BIcon(ord == null ? "" : ord); }
  public static BIcon make(BIcon base, BIcon overlay) { return new BIcon(base.ord + "\n" + overlay.ord); }
  public static BIcon std(String name) { return new BIcon("module://icons/x16/" + name); }

  private BIcon(String ord) { this.ord = ord; }

  @Override
  public String encodeToString() { return ord; }

  @Override
  public boolean equals(Object o) { return o instanceof BIcon && ((BIcon)o).ord.equals(ord); }

  @Override
  public int hashCode() { return ord.hashCode(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIcon.class);

  private final String ord;
}
