/*
 * Keeps one SAS token and its expiry in a struct of three read-only properties. The public
 * constructor leaves the defaults: false, BAbsTime.DEFAULT and an empty password. The
 * package-private constructor fills all three at once, setting tokenStored last. getStoreValue
 * reads the token text back out of the password property.
 */
package com.tridium.azureUtils;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A SAS token for an Azure IoT hub with the time it expires. The token text is kept as an
 * encrypted password; a new token replaces the whole struct. The default instance holds no token.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "tokenStored", type = "boolean", defaultValue = "false",
    flags = Flags.READONLY | Flags.DEFAULT_ON_CLONE),
  @NiagaraProperty(name = "nextExpiryTime", type = "BAbsTime", defaultValue = "BAbsTime.DEFAULT",
    flags = Flags.READONLY | Flags.DEFAULT_ON_CLONE),
  @NiagaraProperty(name = "storeValue", type = "BPassword", defaultValue = "BPassword.DEFAULT",
    flags = Flags.HIDDEN | Flags.READONLY | Flags.DEFAULT_ON_CLONE)
})
public class BAzureIotSasToken
  extends BStruct
{
  public BAzureIotSasToken()
  {
  }

  // Takes the token as plain text and wraps it with BPassword.make, passing a null context as the
  // generated setters do.
  BAzureIotSasToken(String token, BAbsTime expiry)
  {
    set(storeValue, BPassword.make(token), null);
    setNextExpiryTime(expiry);
    // Set only after the token and expiry are in place.
    setTokenStored(true);
  }

  /**
   * The token text, "SharedAccessSignature sr=...&sig=...&se=...", or "" when none is stored.
   */
  public String getStoreValue()
  {
    // storeValue has no generated getter or setter, so this cast is its only read path and the
    // constructor is its only writer.
    return ((BPassword)get(storeValue)).getValue();
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public boolean getTokenStored() { return getBoolean(tokenStored); }
  public void setTokenStored(boolean v) { setBoolean(tokenStored, v, null); }
  public final static Property tokenStored = newProperty(Flags.READONLY | Flags.DEFAULT_ON_CLONE, false, null);

  public BAbsTime getNextExpiryTime() { return (BAbsTime)get(nextExpiryTime); }
  public void setNextExpiryTime(BAbsTime v) { set(nextExpiryTime, v, null); }
  public final static Property nextExpiryTime = newProperty(Flags.READONLY | Flags.DEFAULT_ON_CLONE, BAbsTime.DEFAULT, null);

  // With DEFAULT_ON_CLONE, a copy of the struct gets the default value here rather than the token,
  // as it does for the two properties above.
  public final static Property storeValue = newProperty(Flags.HIDDEN | Flags.READONLY | Flags.DEFAULT_ON_CLONE, BPassword.DEFAULT, null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BAzureIotSasToken.class);
}
