package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.json.JSONObject;

import java.util.List;
import java.util.logging.Logger;

public class ForgeRegistrationResponse
{

//region Constructor

  public ForgeRegistrationResponse(HttpResponseMessage message) {
    statusCode = message.getStatusCode();

    // The header is looked up by the lowercase name. Its values must include "application/json",
    // with or without parameters; otherwise the body is ignored and getMessage returns null.
    List<String> headers = message.getHeaders().get("content-type");
    if (!message.isJson()) {
      log.info("registration response, expected JSON"
        + ((headers != null && !headers.isEmpty()) ?  " but got " + headers.get(0) : ""));
      return;
    }

    JSONObject data = new JSONObject(message.getBodyAsString());
    Object tmp = data.opt(STATUS);
    // status is preferred. If it is absent or JSON null, errorMsg is used, and if both are missing
    // the message is null.
    resultMessage = (tmp != null && tmp != JSONObject.NULL ) ? tmp.toString() : data.optString(ERROR_MESSAGE, null);
  }

//endregion Constructor

//region Public

  public boolean isSuccessful() {
    // Success depends only on status 200 or 202, whatever the body says.
    return (statusCode == 200 || statusCode == 202);
  }

  public String getMessage() {
    return resultMessage;
  }

  private final int statusCode;
  private String resultMessage;

//endregion Public

//region Private

  private static final Logger log = Logger.getLogger("cloudLink.auth.federated");

  private static final String STATUS = "status";
  private static final String ERROR_MESSAGE = "errorMsg";

//endregion Private

}
