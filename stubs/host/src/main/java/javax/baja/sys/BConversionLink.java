// Stand-in for the host framework (javax.baja.sys): a link whose value passes a converter.
package javax.baja.sys;

import javax.baja.naming.BOrd;
import javax.baja.util.BConverter;

public class BConversionLink
  extends BLink
{
  public static final Property converter = newProperty(0, BConverter.DEFAULT, null);

  public BConverter getConverter() { return (BConverter)get(converter); }
  public void setConverter(BConverter v) { set(converter, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConversionLink.class);

  public BConversionLink() {}

  public BConversionLink(BOrd sourceOrd, String sourceSlot, String targetSlot, boolean enabled, BConverter converter)
  {
    super(sourceOrd, sourceSlot, targetSlot, enabled);
    setConverter(converter);
  }

  @Override
  BValue convert(BValue from, Property targetProp, BComponent target)
  {
    return (BValue)getConverter().convert(from, target.get(targetProp), null);
  }
}
