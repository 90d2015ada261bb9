package com.tridium.cloudLink.security;

import com.tridium.crypto.core.io.CoreClientTrustManager;
import com.tridium.crypto.core.io.CoreCryptoManager;

import java.security.GeneralSecurityException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.net.ssl.X509TrustManager;

import org.jose4j.http.Get;
import org.jose4j.jwk.HttpsJwks;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.VerificationKeyResolver;

/**
 * Trusts the tokens of one cloud application (by app id) that are signed by a key of the JSON
 * web key set served at {@code jwksEndpoint} and carry the expected issuer and audience. The key
 * set is fetched when a token is first checked and kept as long as its cache headers allow; a
 * token signed by a key not in the kept set makes it fetch the set again.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "appId", type = "BString", defaultValue = "BString.DEFAULT"),
  @NiagaraProperty(name = "expectedJwtIssuer", type = "BString", defaultValue = "BString.DEFAULT"),
  @NiagaraProperty(name = "expectedJwtAudience", type = "BString", defaultValue = "BString.DEFAULT"),
  @NiagaraProperty(name = "jwksEndpoint", type = "BString", defaultValue = "BString.DEFAULT")
})
public class BJwksTrustMapping extends BComponent
{
  //region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  //@formatter:off

////////////////////////////////////////////////////////////////
// Property "appId"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code appId} property.
   * @see #getAppId
   * @see #setAppId
   */
  public static final Property appId = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code appId} property.
   * @see #appId
   */
  public String getAppId() { return getString(appId); }

  /**
   * Set the {@code appId} property.
   * @see #appId
   */
  public void setAppId(String v) { setString(appId, v, null); }

////////////////////////////////////////////////////////////////
// Property "expectedJwtIssuer"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code expectedJwtIssuer} property.
   * @see #getExpectedJwtIssuer
   * @see #setExpectedJwtIssuer
   */
  public static final Property expectedJwtIssuer = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code expectedJwtIssuer} property.
   * @see #expectedJwtIssuer
   */
  public String getExpectedJwtIssuer() { return getString(expectedJwtIssuer); }

  /**
   * Set the {@code expectedJwtIssuer} property.
   * @see #expectedJwtIssuer
   */
  public void setExpectedJwtIssuer(String v) { setString(expectedJwtIssuer, v, null); }

////////////////////////////////////////////////////////////////
// Property "expectedJwtAudience"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code expectedJwtAudience} property.
   * @see #getExpectedJwtAudience
   * @see #setExpectedJwtAudience
   */
  public static final Property expectedJwtAudience = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code expectedJwtAudience} property.
   * @see #expectedJwtAudience
   */
  public String getExpectedJwtAudience() { return getString(expectedJwtAudience); }

  /**
   * Set the {@code expectedJwtAudience} property.
   * @see #expectedJwtAudience
   */
  public void setExpectedJwtAudience(String v) { setString(expectedJwtAudience, v, null); }

////////////////////////////////////////////////////////////////
// Property "jwksEndpoint"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code jwksEndpoint} property.
   * @see #getJwksEndpoint
   * @see #setJwksEndpoint
   */
  public static final Property jwksEndpoint = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code jwksEndpoint} property.
   * @see #jwksEndpoint
   */
  public String getJwksEndpoint() { return getString(jwksEndpoint); }

  /**
   * Set the {@code jwksEndpoint} property.
   * @see #jwksEndpoint
   */
  public void setJwksEndpoint(String v) { setString(jwksEndpoint, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJwksTrustMapping.class);

  //@formatter:on
  //endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    // A new endpoint drops the kept key set, so the next token fetches the set from there.
    if (jwksEndpoint.equals(property))
    {
      synchronized (this)
      {
        keyResolver = null;
      }
    }
  }

  /**
   * The resolver of the keys that verify this application's tokens, or null when no endpoint is
   * configured. The key set is fetched over HTTPS with the station's trust.
   */
  public synchronized VerificationKeyResolver getKeyResolver()
  {
    String endpoint = getJwksEndpoint();
    if (endpoint == null || endpoint.isEmpty())
    {
      return null;
    }

    if (keyResolver == null)
    {
      HttpsJwks jwks = new HttpsJwks(endpoint);
      jwks.setSimpleHttpGet(makeHttpGet());
      keyResolver = new HttpsJwksVerificationKeyResolver(jwks);
    }
    return keyResolver;
  }

  private static Get makeHttpGet()
  {
    Get get = new Get();
    get.setConnectTimeout(HTTP_TIMEOUT_MILLIS);
    get.setReadTimeout(HTTP_TIMEOUT_MILLIS);
    try
    {
      // The station's trusted certificates, then the JVM's, as for the other HTTPS clients.
      X509TrustManager trustManager = CoreClientTrustManager.make(CoreCryptoManager.get(), () -> null);
      get.setSslSocketFactory(CoreCryptoManager.get().makeContext("TLS", null, new X509TrustManager[] { trustManager }).getSocketFactory());
    }
    catch (GeneralSecurityException e)
    {
      log.log(Level.WARNING, "Unable to use the station trust for the JWKS endpoint, using the default trust", e);
    }
    return get;
  }

  private VerificationKeyResolver keyResolver;

  private static final int HTTP_TIMEOUT_MILLIS = 20000;
  private static final Logger log = Logger.getLogger("cloudLink.security");
}
