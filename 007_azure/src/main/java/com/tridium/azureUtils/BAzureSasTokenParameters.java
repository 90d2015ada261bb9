package com.tridium.azureUtils;

import java.util.Base64;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.BStruct;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The parameters a SAS token is made from: the IoT hub host, the device id, the user name and the
 * device's shared access key. The key is kept as an encrypted password and belongs to the store key
 * it was stored under (the authenticator's handle): a copy of the authenticator, which has another
 * handle and gets neither the key nor the store key, must be set up again.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "azureHost", type = "String", defaultValue = "BString.DEFAULT", flags = Flags.READONLY),
  @NiagaraProperty(name = "azureDeviceId", type = "String", defaultValue = "BString.DEFAULT", flags = Flags.READONLY),
  @NiagaraProperty(name = "userName", type = "String", defaultValue = "BString.DEFAULT", flags = Flags.READONLY),
  @NiagaraProperty(name = "apiVersion", type = "String", defaultValue = "BString.make(\"2020-03-13\")"),
  @NiagaraProperty(name = "sharedAccessKey", type = "BPassword", defaultValue = "BPassword.DEFAULT",
    flags = Flags.HIDDEN | Flags.READONLY | Flags.DEFAULT_ON_CLONE),
  @NiagaraProperty(name = "storeKey", type = "String", defaultValue = "BString.DEFAULT",
    flags = Flags.HIDDEN | Flags.READONLY | Flags.DEFAULT_ON_CLONE)
})
public class BAzureSasTokenParameters
  extends BStruct
{
  /**
   * Stores the shared access key under the given key. The key must be set and be base64.
   */
  public void store(String key)
  {
    if (key == null || key.isEmpty())
    {
      throw new AzureSasException("No store key for the shared access key");
    }
    decodeKey(getSharedAccessKey());
    setStoreKey(key);
  }

  /**
   * Throws AzureSasException unless every parameter is set and the shared access key is stored
   * under the given key.
   */
  public void validate(String key)
  {
    if (getAzureHost().isEmpty())
    {
      throw new AzureSasException("The Azure host is not set");
    }
    if (getAzureDeviceId().isEmpty())
    {
      throw new AzureSasException("The Azure device id is not set");
    }
    if (getUserName().isEmpty())
    {
      throw new AzureSasException("The user name is not set");
    }
    if (getStoreKey().isEmpty() || !getStoreKey().equals(key))
    {
      throw new AzureSasException("No shared access key is stored for this authenticator: set it up from a connection string");
    }
    decodeKey(getSharedAccessKey());
  }

  /**
   * The shared access key stored under the given key, decoded from base64.
   */
  byte[] getKey(String key)
  {
    validate(key);
    return decodeKey(getSharedAccessKey());
  }

  static byte[] decodeKey(BPassword key)
  {
    if (key == null || key.isDefault())
    {
      throw new AzureSasException("The shared access key is not set");
    }
    try
    {
      return Base64.getDecoder().decode(key.getValue());
    }
    catch (IllegalArgumentException e)
    {
      throw new AzureSasException("The shared access key is not base64", e);
    }
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public String getAzureHost() { return getString(azureHost); }
  public void setAzureHost(String v) { setString(azureHost, v, null); }
  public final static Property azureHost = newProperty(Flags.READONLY, "", null);

  public String getAzureDeviceId() { return getString(azureDeviceId); }
  public void setAzureDeviceId(String v) { setString(azureDeviceId, v, null); }
  public final static Property azureDeviceId = newProperty(Flags.READONLY, "", null);

  public String getUserName() { return getString(userName); }
  public void setUserName(String v) { setString(userName, v, null); }
  public final static Property userName = newProperty(Flags.READONLY, "", null);

  public String getApiVersion() { return getString(apiVersion); }
  public void setApiVersion(String v) { setString(apiVersion, v, null); }
  public final static Property apiVersion = newProperty(0, "2020-03-13", null);

  public BPassword getSharedAccessKey() { return (BPassword)get(sharedAccessKey); }
  public void setSharedAccessKey(BPassword v) { set(sharedAccessKey, v, null); }
  public final static Property sharedAccessKey = newProperty(Flags.HIDDEN | Flags.READONLY | Flags.DEFAULT_ON_CLONE, BPassword.DEFAULT, null);

  public String getStoreKey() { return getString(storeKey); }
  public void setStoreKey(String v) { setString(storeKey, v, null); }
  public final static Property storeKey = newProperty(Flags.HIDDEN | Flags.READONLY | Flags.DEFAULT_ON_CLONE, "", null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BAzureSasTokenParameters.class);
}
