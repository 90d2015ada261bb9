package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.msg.IMessageBuilder;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * FederatedIdentityDeviceProvisioningInfoRequest class represents the request that is sent to
 * Federated Identity Service (FI) to obtain module configuration data used to configure a device
 */
public class FederatedIdentityDeviceProvisioningInfoRequest implements IMessageBuilder
{
  /**
   * Constructor.
   * @param server Federated Identity host
   * @param provisioningId Provisioning id, sent as the If-None-Match value
   * @param certAlias Alias of the client certificate used for the request
   */
  public FederatedIdentityDeviceProvisioningInfoRequest(String server, String provisioningId, String certAlias)
  {
    try
    {
      // The server is joined into the format string before formatting, so a '%' in server would be
      // read as a format specifier. %s is filled with the vendor version of the
      // BCloudConnectionService module.
      url = new URL(String.format(
        "https://" + server + API_PATH,
        BCloudConnectionService.TYPE.getVendorVersion().toString()));
    }
    catch (MalformedURLException ex)
    {
      // url stays null on failure. toMessage still builds a GET with that null URL.
      log.log(Level.INFO,"Unable to build URL for device provisioning info request",
        log.isLoggable(Level.FINE) ? ex : null);
    }
    this.eTag = provisioningId;
    this.certAlias = certAlias;
  }
  /**
   * Creates a request message for provisioning configuration data based on the provisioning id
   * from the Cloud Connection Service config
   *
   * @return IMessage representing the request for the updated device configuration for
   *     provisioning
   */
  @Override
  public IMessage toMessage(boolean isFinal)
  {
    String correlationId = UUID.randomUUID().toString();
    log.config(() -> "Sending device provisioning info request with correlation " + correlationId);

    Map<String, Object> requestHeaders = new HashMap<>();

    requestHeaders.put("x-activity-id", correlationId);
    // A conditional GET: the header is sent only when a non-empty provisioning id is known.
    if (eTag != null && !eTag.isEmpty())
    {
      requestHeaders.put(IF_NONE_MATCH, eTag);
    }
    return new HttpRequestMessage.Builder(
        HttpRequestMessage.Method.GET, url, requestHeaders)
      .certAlias(certAlias)
      .build();
  }

  private URL url;

  private final String eTag;
  private final String certAlias;

  private static final Logger log = Logger.getLogger("cloudLink.auth.federated");

  private static final String IF_NONE_MATCH = "If-None-Match";
  private static final String API_PATH =
    "/api/v1/deviceprovisioning/versions/%s/manifests";
}
