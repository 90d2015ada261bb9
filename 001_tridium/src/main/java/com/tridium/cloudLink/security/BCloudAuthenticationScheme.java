package com.tridium.cloudLink.security;

import com.tridium.cloudLink.CloudLinkConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.VerificationKeyResolver;

/**
 * Authenticates the callers of cloud commands. The caller of a command is the cloud application
 * named by its calling identity (its app id); the {@link BCloudCallbackHandler} hands over that
 * app id and the command's token.
 * <ul>
 *   <li>A command without a token runs as the station user the app id is mapped to by the user
 *   mappings (while they are enabled). An app id with a trust mapping must send a token.</li>
 *   <li>A command with a token must carry a signed JWT that the trust mapping of its app id
 *   verifies: signature by a key of the mapping's JWKS, expected issuer and audience, not
 *   expired. When role mappings are configured, the token's cloud roles map to station roles and
 *   the command runs as the mapped user (or else the first user of this scheme) holding one of
 *   them; otherwise it runs as the mapped user.</li>
 * </ul>
 * Anything else is refused with an {@link AuthenticationException}.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "userMappings", type = "BCloudUserMappings", defaultValue = "new BCloudUserMappings()"),
  @NiagaraProperty(name = "roleMappings", type = "BCloudRoleMappings", defaultValue = "new BCloudRoleMappings()"),
  @NiagaraProperty(name = "trustManager", type = "BCloudTrustManager", defaultValue = "new BCloudTrustManager()")
})
public class BCloudAuthenticationScheme extends BAuthenticationScheme
{
  //region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  //@formatter:off

////////////////////////////////////////////////////////////////
// Property "userMappings"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code userMappings} property.
   * @see #getUserMappings
   * @see #setUserMappings
   */
  public static final Property userMappings = newProperty(0, new BCloudUserMappings(), null);

  /**
   * Get the {@code userMappings} property.
   * @see #userMappings
   */
  public BCloudUserMappings getUserMappings() { return (BCloudUserMappings)get(userMappings); }

  /**
   * Set the {@code userMappings} property.
   * @see #userMappings
   */
  public void setUserMappings(BCloudUserMappings v) { set(userMappings, v, null); }

////////////////////////////////////////////////////////////////
// Property "roleMappings"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code roleMappings} property.
   * @see #getRoleMappings
   * @see #setRoleMappings
   */
  public static final Property roleMappings = newProperty(0, new BCloudRoleMappings(), null);

  /**
   * Get the {@code roleMappings} property.
   * @see #roleMappings
   */
  public BCloudRoleMappings getRoleMappings() { return (BCloudRoleMappings)get(roleMappings); }

  /**
   * Set the {@code roleMappings} property.
   * @see #roleMappings
   */
  public void setRoleMappings(BCloudRoleMappings v) { set(roleMappings, v, null); }

////////////////////////////////////////////////////////////////
// Property "trustManager"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code trustManager} property.
   * @see #getTrustManager
   * @see #setTrustManager
   */
  public static final Property trustManager = newProperty(0, new BCloudTrustManager(), null);

  /**
   * Get the {@code trustManager} property.
   * @see #trustManager
   */
  public BCloudTrustManager getTrustManager() { return (BCloudTrustManager)get(trustManager); }

  /**
   * Set the {@code trustManager} property.
   * @see #trustManager
   */
  public void setTrustManager(BCloudTrustManager v) { set(trustManager, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudAuthenticationScheme.class);

  //@formatter:on
  //endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BCloudAuthenticationScheme()
  {
  }

//region Authentication
  /**
   * Returns the station user a cloud command runs as, or throws AuthenticationException. The
   * credentials are not used: everything comes through the callback handler.
   */
  @Override
  public BUser authenticate(Object session, Object credentials, Object callbackHandler)
  {
    if (session instanceof CloudSession && !((CloudSession)session).isValid())
    {
      throw new AuthenticationException("Cloud session is no longer valid");
    }
    if (!(callbackHandler instanceof BCloudCallbackHandler) || !((BCloudCallbackHandler)callbackHandler).isInitialized())
    {
      throw new AuthenticationException("No cloud command to authenticate");
    }

    BCloudCallbackHandler handler = (BCloudCallbackHandler)callbackHandler;
    String appId = handler.getCaller();
    if (appId == null)
    {
      throw new AuthenticationException("Command has no calling identity");
    }

    BCloudUserMappings mappings = getUserMappings();
    String userName = mappings.getEnabled() ? mappings.getUser(appId) : null;
    BJwksTrustMapping trust = getTrustManager().getTrustMapping(appId);
    String token = handler.getToken();

    BUser user;
    if (token == null)
    {
      if (trust != null)
      {
        throw new AuthenticationException("No token from caller " + appId);
      }
      if (userName == null)
      {
        throw new AuthenticationException("No user mapping for caller " + appId);
      }
      user = findUser(userName);
    }
    else
    {
      JwtClaims claims = verifyToken(token, trust, appId, handler.getSystemGuid());
      user = selectUser(userName, getCloudRoles(claims), appId);
    }

    log.fine(() -> String.format("Cloud caller %s authenticated as %s", appId, user.getName()));
    if (session instanceof CloudSession)
    {
      ((CloudSession)session).setUser(user);
    }
    return user;
  }

  /**
   * Verifies a token as a signed JWT of the app id's trust mapping and returns its claims.
   */
  private static JwtClaims verifyToken(String token, BJwksTrustMapping trust, String appId, String systemGuid)
  {
    // A compact signed JWT has three parts; anything else (an opaque or an encrypted token)
    // cannot be checked against a key set.
    if (token.split("\\.", -1).length != 3)
    {
      throw new AuthenticationException("Token of caller " + appId + " is not a signed JWT");
    }
    if (trust == null)
    {
      throw new AuthenticationException("No trust mapping for caller " + appId);
    }

    VerificationKeyResolver keyResolver = trust.getKeyResolver();
    if (keyResolver == null)
    {
      throw new AuthenticationException("Trust mapping of caller " + appId + " has no JWKS endpoint");
    }

    // The audience is the mapping's, or else the system the command was sent to.
    String audience = trust.getExpectedJwtAudience().isEmpty() ? systemGuid : trust.getExpectedJwtAudience();
    if (audience == null || audience.isEmpty())
    {
      throw new AuthenticationException("No expected audience for the token of caller " + appId);
    }

    JwtConsumerBuilder builder = new JwtConsumerBuilder()
      .setRequireExpirationTime()
      .setAllowedClockSkewInSeconds(ALLOWED_CLOCK_SKEW_SECONDS)
      .setExpectedAudience(audience)
      .setVerificationKeyResolver(keyResolver)
      .setJwsAlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT, SIGNATURE_ALGORITHMS);
    if (!trust.getExpectedJwtIssuer().isEmpty())
    {
      builder.setExpectedIssuer(trust.getExpectedJwtIssuer());
    }

    try
    {
      return builder.build().processToClaims(token);
    }
    catch (InvalidJwtException e)
    {
      // The details quote the token, so they are logged at FINE only; the refusal names the
      // error codes.
      log.fine(() -> "Token of caller " + appId + " refused: " + e.getMessage());
      List<Integer> codes = new ArrayList<>();
      e.getErrorDetails().forEach(error -> codes.add(error.getErrorCode()));
      throw new AuthenticationException("Invalid token from caller " + appId + ", JWT error codes " + codes, e);
    }
  }

  /**
   * The cloud roles of a verified token: its "cloudroles" claim, a list or a comma separated
   * string.
   */
  private static List<String> getCloudRoles(JwtClaims claims)
  {
    Object value = claims.getClaimValue(CloudLinkConstants.JWT_CLAIMS_CLOUD_ROLES);
    List<String> roles = new ArrayList<>();
    if (value instanceof List)
    {
      for (Object role : (List<?>)value)
      {
        if (role != null)
        {
          roles.add(role.toString().trim());
        }
      }
    }
    else if (value != null)
    {
      for (String role : value.toString().split(","))
      {
        roles.add(role.trim());
      }
    }
    return roles;
  }

  /**
   * The user a caller with a verified token runs as. With role mappings, the mapped user (or, when
   * the app id has no user mapping, the first user of this scheme) must hold a station role its
   * cloud roles map to; without role mappings, the app id must have a user mapping.
   */
  private BUser selectUser(String userName, List<String> cloudRoles, String appId)
  {
    BCloudRoleMappings roles = getRoleMappings();
    if (!roles.hasMappings())
    {
      if (userName == null)
      {
        throw new AuthenticationException("No user mapping for caller " + appId);
      }
      return findUser(userName);
    }

    Set<String> stationRoles = roles.getStationRoles(cloudRoles);
    if (stationRoles.isEmpty())
    {
      throw new AuthenticationException("No station role for the cloud roles " + cloudRoles + " of caller " + appId);
    }

    List<BUser> candidates = userName != null ? Collections.singletonList(findUser(userName)) : getSchemeUsers();
    for (BUser candidate : candidates)
    {
      if (holdsAnyRole(candidate, stationRoles))
      {
        return candidate;
      }
    }
    throw new AuthenticationException("No user with the station roles " + stationRoles + " for caller " + appId);
  }

  private static BUser findUser(String userName)
  {
    BUser user = BUserService.getService().getUser(userName);
    if (user == null)
    {
      throw new AuthenticationException("Mapped user " + userName + " not found");
    }
    return user;
  }

  /**
   * The station users that sign in through this scheme.
   */
  private List<BUser> getSchemeUsers()
  {
    List<BUser> users = new ArrayList<>();
    for (BUser user : BUserService.getService().getChildren(BUser.class))
    {
      if (getName() != null && getName().equals(user.getAuthenticationSchemeName()))
      {
        users.add(user);
      }
    }
    return users;
  }

  private static boolean holdsAnyRole(BUser user, Set<String> stationRoles)
  {
    return Arrays.stream(user.getRoles().split(","))
      .map(String::trim)
      .anyMatch(stationRoles::contains);
  }
//endregion Authentication

  private static final int ALLOWED_CLOCK_SKEW_SECONDS = 30;
  private static final String[] SIGNATURE_ALGORITHMS = {
    AlgorithmIdentifiers.RSA_USING_SHA256, AlgorithmIdentifiers.RSA_USING_SHA384, AlgorithmIdentifiers.RSA_USING_SHA512,
    AlgorithmIdentifiers.RSA_PSS_USING_SHA256, AlgorithmIdentifiers.RSA_PSS_USING_SHA384, AlgorithmIdentifiers.RSA_PSS_USING_SHA512,
    AlgorithmIdentifiers.ECDSA_USING_P256_CURVE_AND_SHA256, AlgorithmIdentifiers.ECDSA_USING_P384_CURVE_AND_SHA384,
    AlgorithmIdentifiers.ECDSA_USING_P521_CURVE_AND_SHA512
  };

  private static final Logger log = Logger.getLogger("cloudLink.security");
}
