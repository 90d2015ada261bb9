/*
 * Parses the reply to a DPS registration status query and reports whether a hub was assigned. The
 * constructor does all the work at once. It keeps the HTTP status and stops early when the content
 * type is not JSON. Otherwise it reads status, and reads registrationState.assignedHub only when
 * status equals "assigned". isSuccessful then needs status 200 and a non-empty hub, and
 * getAssignedHub returns null whenever the hub was never read.
 */
package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.json.JSONObject;

import java.util.List;
import java.util.logging.Logger;

/**
 * This class encapsulates the logic to parse and handle the assignedHub response for Azure DPS.
 *
 */
public class AzureDpsCheckRegistrationResponse
{
  public AzureDpsCheckRegistrationResponse( HttpResponseMessage responseMessage )
  {
    this.statusCode = responseMessage.getStatusCode();

    // The lookup uses the lowercase header name and checks only the first value; a missing or
    // non-JSON header leaves assignedHub null, so isSuccessful is false.
    List<String> contentTypeHeaders = responseMessage.getHeaders().get( "content-type" );

    if( contentTypeHeaders == null || contentTypeHeaders.isEmpty() || ! contentTypeHeaders.get( 0 ).startsWith( "application/json" ) )
    {
      log.config( () -> String.format( BOOTSTRAP_ERROR_MSG_TEMPLATE, "application/json", responseMessage.getBodyAsString() ) );
      return;
    }

    JSONObject responseJsonBody = new JSONObject( responseMessage.getBodyAsString() );

    this.status = responseJsonBody.getString( STATUS );
    if( status.equals( SUCCESS ) )
    {
      JSONObject registrationState = responseJsonBody.getJSONObject( REGISTRATION_STATE );
      this.assignedHub = registrationState.getString( ASSIGNED_HUB );
      log.finest( () -> String.format(
        "Azure DPS registration status response response status = %d, status message = %s, assigned hub = %s",
        this.statusCode, this.status, this.assignedHub ) );
    }
  }

  /**
   * @return true if the response is successful.
   */
  public boolean isSuccessful()
  {
    // Example: HTTP 200 with body status "assigning" never reads the hub, so this yields false.
    return statusCode == 200 && assignedHub != null && !assignedHub.isEmpty();
  }

  /**
   * @return The IoTHub to connect to.
   */
  public String getAssignedHub()
  {
    return assignedHub;
  }

  /** Logger */
  protected final static Logger log = Logger.getLogger( "cloudLink.auth.forge" );

  private final int statusCode;
  private String assignedHub;
  private String status;

  private static final String BOOTSTRAP_ERROR_MSG_TEMPLATE = "Forge bootstrap device authentication response body is not in %s format, response body is %s";

  private static final String REGISTRATION_STATE = "registrationState";
  private static final String ASSIGNED_HUB = "assignedHub";

  private static final String STATUS       = "status";
  // This is how Azure DPS indicates the assignment was successful
  private static final String SUCCESS = "assigned";
}
