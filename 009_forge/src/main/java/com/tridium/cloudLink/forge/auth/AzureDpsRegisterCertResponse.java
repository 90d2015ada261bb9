package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.json.JSONObject;

import java.util.List;
import java.util.logging.Logger;

/**
 * This class encapsulates the logic to parse and handle the registration response for Azure DPS.
 *
 */
public class AzureDpsRegisterCertResponse
{
  public AzureDpsRegisterCertResponse( HttpResponseMessage responseMessage )
  {
    this.statusCode = responseMessage.getStatusCode();

    List<String> contentTypeHeaders = responseMessage.getHeaders().get( "content-type" );

    // This returns before the retry-after header is read, so a non-JSON response keeps the default
    // of 5.
    if( contentTypeHeaders == null || contentTypeHeaders.isEmpty() || ! contentTypeHeaders.get( 0 ).startsWith( "application/json" ) )
    {
      log.config( () -> String.format( ERROR_MSG_TEMPLATE, "application/json", responseMessage.getBodyAsString() ) );
      return;
    }

    List<String> retryAfterHeaders = responseMessage.getHeaders().get( "retry-after" );
    if( retryAfterHeaders != null && !retryAfterHeaders.isEmpty() )
    {
      // The header must be a plain integer. Integer.parseInt throws on any other form, which fails
      // construction.
      this.retryAfter = Integer.parseInt( retryAfterHeaders.get( 0 ) );
    }

    JSONObject responseJsonBody = new JSONObject( responseMessage.getBodyAsString() );

    // The operation id is the value later passed to the registration status request.
    this.operationId = responseJsonBody.getString( OPERATION_ID );
    this.status = responseJsonBody.getString( STATUS );
    log.finest( () -> String.format(
      "Azure DPS register cert response status = %d, operation id = %s, status message = %s",
      this.statusCode, this.operationId, this.status ) );
  }

  /**
   * @return true if the response is successful.
   */
  public boolean isSuccessful()
  {
    // 202 means the registration was accepted and is still running. Its outcome is read with the
    // operation id.
    return statusCode == 202 && operationId != null;
  }

  /**
   * @return The OperationId to follow up on.
   */
  public String getOperationId()
  {
    return operationId;
  }

  /**
   * @return The current status of the registration operation.
   */
  public String getStatus()
  {
    return status;
  }

  /**
   * @return The retry-after setting, providing guidance on how long to wait before retrying.
   */
  public int getRetryAfter()
  {
    return retryAfter;
  }

  /**
   * Used when the header is absent or the response is not JSON.
   */
  private int retryAfter = 5;
  private String operationId;
  private String status;

  /** Logger */
  private final static Logger log = Logger.getLogger( "cloudLink.auth.forge" );

  private final int statusCode;

  private static final String ERROR_MSG_TEMPLATE = "Azure DPS register response body is not in %s format, response body is %s";

  private static final String OPERATION_ID = "operationId";
  private static final String STATUS = "status";

}
