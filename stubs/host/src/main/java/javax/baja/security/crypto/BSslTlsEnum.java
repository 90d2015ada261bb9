// Stand-in for the host framework (javax.baja.security.crypto): a TLS protocol version.
package javax.baja.security.crypto;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BSslTlsEnum
  extends BFrozenEnum
{
  public static final int TLSV1_2 = 0;
  public static final int TLSV1_3 = 1;

  public static final BSslTlsEnum tlsv1_2 = new BSslTlsEnum(TLSV1_2);
  public static final BSslTlsEnum tlsv1_3 = new BSslTlsEnum(TLSV1_3);

  public static final BSslTlsEnum DEFAULT = tlsv1_2;

  private BSslTlsEnum(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSslTlsEnum.class);
}
