/*
 * Frozen enum choosing the TLS protocol version from two ordinals, with TLSv1_2 as the default.
 * getDisplayTag turns each ordinal into the standard protocol name string that the transport
 * passes to its TLS settings.
 */
package com.tridium.cloudLink.transport;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(
  range = {
    @Range("TLSv1_2"),
    @Range("TLSv1_3"),
  },
  defaultValue = "TLSv1_2"
)
public final class BTlsVersion extends BFrozenEnum
{
  /*-
  enum BTlsVersion
  {
    TLSv1_2,
    TLSv1_3
  }
  -*/
  //region Enum range
  public static final int TLSV_1_2 = 0;
  public static final int TLSV_1_3 = 1;

  public static final BTlsVersion TLSv1_2 = new BTlsVersion(TLSV_1_2);
  public static final BTlsVersion TLSv1_3 = new BTlsVersion(TLSV_1_3);

  public static BTlsVersion make(int ordinal)
  {
    // Both make methods look the value up in the enum range shared through TLSv1_2.
    return (BTlsVersion)TLSv1_2.getRange().get(ordinal, false);
  }

  public static BTlsVersion make(String tag)
  {
    return (BTlsVersion)TLSv1_2.getRange().get(tag);
  }

  private BTlsVersion(int ordinal) { super(ordinal); }
  //endregion Enum range

  //region Factories
  public static final BTlsVersion DEFAULT = TLSv1_2;
  //endregion Factories

  //region Type
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTlsVersion.class);
  //endregion Type

  //region Tag access

  @Override
  public String getDisplayTag(Context cx)
  {
    // Ordinal 1 yields "TLSv1.3"; ordinal 0 and any other value yield "TLSv1.2". The dotted form
    // here differs from the tags TLSv1_2 and TLSv1_3.
    switch (getOrdinal())
    {
      case TLSV_1_3:
        return "TLSv1.3";
      case TLSV_1_2:
      default:
        return "TLSv1.2";
    }
  }
  //endregion Tag access
}
