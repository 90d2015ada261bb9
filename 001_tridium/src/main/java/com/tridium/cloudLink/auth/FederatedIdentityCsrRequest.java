package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.msg.IMessageBuilder;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.json.JSONWriter;
import com.tridium.json.quick.QuickJSONWriter;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * FederatedIdentityCsrRequest class represents the CSR JSON request that is sent to the Federated
 * Identity Service (FI).  It can be used for the initial bootstrap of a device as a one time code.
 * It can be used with the certificate alias of a previous certificate for a secured renewal of a
 * certificate.
 */
public class FederatedIdentityCsrRequest implements IMessageBuilder
{
  /**
   * deviceCode and certAlias exclude each other: whichever is set last clears the other.
   */
  public static class Builder
  {
    private final String server;
    private final NPKCS10CertificationRequest request;
    private String deviceCode;
    private String certAlias;
    private boolean isRolling;

    public Builder(String server, NPKCS10CertificationRequest request)
    {
      Objects.requireNonNull(server, "FederatedIdentityCsrRequest: server must not be null");
      Objects.requireNonNull(request,
          "FederatedIdentityCsrRequest: request must not be null");
      this.server = server;
      this.request = request;
    }

    public Builder deviceCode(String deviceCode)
    {
      this.deviceCode = deviceCode;
      // This also resets isRolling, so calling deviceCode after isRolling(true) turns rolling off.
      this.certAlias = null;
      this.isRolling = false;
      return this;
    }

    public Builder certAlias(String certAlias)
    {
      this.certAlias = certAlias;
      this.deviceCode = null;
      // do not set isRolling to default as builder calls for certAlias and Rolling can be called in any order
      return this;
    }

    public Builder isRolling(boolean isRolling)
    {
      this.isRolling = isRolling;
      return this;
    }

    public FederatedIdentityCsrRequest build()
    {
      // build() does not check that deviceCode or certAlias was set. With neither set, toMessage
      // picks the bootstrap-renew path with a null alias.
      return new FederatedIdentityCsrRequest(this);
    }
  }

  /**
   * Constructor.
   *
   * @param builder {@link Builder}
   */
  protected FederatedIdentityCsrRequest(Builder builder)
  {
    this.federatedIdentityHost = builder.server;
    this.csr = builder.request;
    this.deviceCode = builder.deviceCode;
    this.certAlias = builder.certAlias;
    this.isRolling = builder.isRolling;
  }

  /**
   * Create the IMessage for this JSON CSR request.
   *
   * @return IMessage
   */
  @Override
  public IMessage toMessage(boolean isFinal)
  {
    StringWriter stringWriter = new StringWriter();
    JSONWriter jsonWriter = QuickJSONWriter.make(stringWriter); // Not thread safe
    jsonWriter.object();

    try
    {
      jsonWriter.key(CSR).value(csr.encodeToString());
    }
    catch(Exception ex)
    {
      log.log(Level.INFO, "Unable to serialize csr request", log.isLoggable(Level.FINE) ? ex : null);
      // Callers must handle a null message when the CSR cannot be encoded.
      return null;
    }
    jsonWriter.endObject();
    stringWriter.flush();

    // Determine the path to use
    String apiPath;
    // Rolling takes precedence. Otherwise a device code selects bootstrap, and anything else
    // selects bootstrap-renew. For example, certAlias("a") alone gives bootstrap-renew;
    // certAlias("a").isRolling(true) gives rolling.
    if (isRolling) apiPath = ROLLING_API_PATH;
    else if (deviceCode != null) apiPath = BOOTSTRAP_API_PATH;
    else apiPath = BOOTSTRAP_RENEW_API_PATH;

    // Setup the url for the request
    String urlString = "https://" + federatedIdentityHost + apiPath;
    URL url;
    try
    {
      url = new URL(urlString);
    }
    catch (MalformedURLException ex)
    {
      log.log(Level.INFO, "Unable to build URL for federated identity csr request url = [" + urlString + ']',
          log.isLoggable(Level.FINE) ? ex : null);
      // Also returns null, so no request is built with a bad URL.
      return null;
    }

    // Setup the correlation id for the request
    String correlationId = UUID.randomUUID().toString();
    log.config(() -> "Sending csr request message with correlation " + correlationId);

    // Setup the headers for the request
    Map<String, Object> requestHeaders = new HashMap<>();
    requestHeaders.put("x-activity-id", correlationId);
    // The device code header is sent only on the bootstrap path, matching the path choice above.
    if (!isRolling && deviceCode != null) requestHeaders.put(DEVICE_CODE, deviceCode);

    // certAlias is null on the bootstrap path, and set on the renew and rolling paths.
    return new HttpRequestMessage.Builder(
      HttpRequestMessage.Method.POST, url, requestHeaders)
      .mimeType("application/json")
      .certAlias(certAlias)
      .body(stringWriter.getBuffer().toString())
      .build();
  }

  private final String federatedIdentityHost;
  private final String deviceCode;
  private final NPKCS10CertificationRequest csr;
  private final String certAlias;
  private final boolean isRolling;

  private static final Logger log = Logger.getLogger("cloudLink.auth.federated");

  private static final String DEVICE_CODE = "deviceCode";
  private static final String CSR = "certificateSigningRequest";
  private static final String BOOTSTRAP_API_PATH = "/api/v1/certificate/bootstrap";
  private static final String BOOTSTRAP_RENEW_API_PATH = "/api/v1/certificate/bootstrap-renew";
  private static final String ROLLING_API_PATH = "/api/v1/certificate/rolling";
}
