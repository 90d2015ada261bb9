package com.tridium.cloudLink.forge.auth;

import com.tridium.json.JSONObject;

import java.util.logging.Logger;

/**
 * Response of the Forge identity provider to an OAuth2 token request: the token information
 * (access_token, expires_in, ...) of a successful response.
 */
public class ForgeTokenResponse
{

//region Constructor

  public ForgeTokenResponse(int statusCode, String body) {
    this.statusCode = statusCode;
    // Only a 200 response carries token information; its body must be a JSON object.
    if (statusCode == 200) {
      tokenInfo = new JSONObject(body);
    } else {
      log.info("token response status " + statusCode + ", no token information");
    }
  }

//endregion Constructor

//region Public

  /**
   * @return the token information of a successful response.
   * @throws IllegalStateException if the response was not successful.
   */
  public JSONObject getTokenInfo() {
    if (tokenInfo == null) {
      throw new IllegalStateException("Token request failed with status " + statusCode);
    }
    return tokenInfo;
  }

//endregion Public

//region Private

  private final int statusCode;
  private JSONObject tokenInfo;

  private static final Logger log = Logger.getLogger("cloudLink.auth.forge");

//endregion Private

}
