/*
 * Parses the reply to a device provisioning info request into a status code, a retry delay, an
 * ETag and a CloudLinkConfiguration tree. The retry-after header is read whatever the content
 * type. The ETag and configuration are read only for JSON bodies. Inside the cloudLink object, the
 * authenticators, transports and channels arrays must be present, while components is optional.
 * getComponentConfiguration converts every entry recursively, nesting any properties array as
 * child configurations. For a non-JSON body, config stays null, eTag stays "" and retry stays 900
 * seconds.
 */
package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.provisioning.CloudLinkConfiguration;
import com.tridium.cloudLink.provisioning.ComponentConfiguration;
import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.util.List;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * FederatedIdentityDeviceProvisioningInfoResponse models the JSON response message from the
 * Federated Identity Service given a request for module configuration data.
 */
public class FederatedIdentityDeviceProvisioningInfoResponse
{
  public FederatedIdentityDeviceProvisioningInfoResponse(HttpResponseMessage message)
  {
    this.statusCode = message.getStatusCode();

    List<String> headers = message.getHeaders().get("retry-after");
    if (null != headers && !headers.isEmpty())
    {
      // Only the delay-in-seconds form parses. Any other value, such as an HTTP date, keeps the
      // default.
      try
      {
        // Only the first header value is used. For example, "120" sets a 120-second retry, and a
        // value that does not parse leaves the 900-second default.
        this.retry = Integer.parseInt(headers.get(0));
      }
      catch (NumberFormatException ex)
      {
        log.warning("Unparseable provisioning retry-after value " + headers.get(0));
      }
    }

    // This lookup serves only the log message in the non-JSON branch below, which names the
    // content type actually received.
    headers = message.getHeaders().get("content-type");
    if (message.isJson())
    {
      headers = message.getHeaders().get(E_TAG);
      if (null != headers && !headers.isEmpty())
      {
        // Only the first ETag value is kept. Without the header, eTag stays "" rather than null,
        // which the request class treats as having no If-None-Match value to send.
        this.eTag = headers.get(0);
      }

      JSONObject data = new JSONObject(message.getBodyAsString());
      JSONObject clProvisioningData = data.getJSONObject(CLOUD_LINK);

      // The configuration is created only on this path, so getConfig returns null for a non-JSON
      // reply.
      this.config = new CloudLinkConfiguration();

      // getJSONArray is used for authenticators, transports and channels, so each of these arrays
      // is required. Entries are added in array order.
      JSONArray authenticators = clProvisioningData.getJSONArray(AUTHENTICATORS);
      for (int lcv = 0; lcv < authenticators.length(); lcv++)
      {
        JSONObject authenticator = authenticators.getJSONObject(lcv);
        config.addAuthenticator(getComponentConfiguration(authenticator));
      }

      JSONArray transports = clProvisioningData.getJSONArray(TRANSPORTS);
      for (int lcv = 0; lcv < transports.length(); lcv++)
      {
        JSONObject transport = transports.getJSONObject(lcv);
        config.addTransport(getComponentConfiguration(transport));
      }

      JSONArray channels = clProvisioningData.getJSONArray(CHANNELS);
      for (int lcv = 0; lcv < channels.length(); lcv++)
      {
        JSONObject channel = channels.getJSONObject(lcv);
        config.addChannel(getComponentConfiguration(channel));
      }

      // optJSONArray returns null when components is absent, and then no components are added.
      JSONArray components = clProvisioningData.optJSONArray(COMPONENTS);
      if (components != null)
      {
        for (int lcv = 0; lcv < components.length(); lcv++)
        {
          JSONObject component = components.getJSONObject(lcv);
          config.addComponent(getComponentConfiguration(component));
        }
      }
    }
    else
    {
      log.info("device provisioning response, expected JSON" +
        ((headers == null || headers.isEmpty()) ? "" : " but got " + headers.get(0))
      );
    }
  }

  /**
   * Retrieves the status code
   *
   * @return HTTP status code of the response
   */
  public int getStatusCode()
  {
    return statusCode;
  }

  public String getETag()
  {
    return eTag;
  }

  public int getRetry()
  {
    return retry;
  }

  public CloudLinkConfiguration getConfig()
  {
    return config;
  }

  /**
   * Builds one node. Name, module and type are read with getString, while facets and flags default
   * to null when absent. Value is taken as whatever JSON value is present. Any properties array is
   * converted depth-first into child nodes, keeping their order.
   */
  @NotNull
  private static ComponentConfiguration getComponentConfiguration(JSONObject componentData)
  {
    String name = componentData.getString(NAME);
    String module = componentData.getString(MODULE);
    String type = componentData.getString(TYPE);
    String facets = componentData.optString(FACETS, null);
    String flags = componentData.optString(FLAGS, null);
    Object value = componentData.opt(VALUE);
    ComponentConfiguration config =
      new ComponentConfiguration(name, module, type, facets, flags, value);
    JSONArray children = componentData.optJSONArray(PROPERTIES);
    if (children != null)
    {
      for (int lcv = 0; lcv < children.length(); lcv++)
      {
        config.addProperty(getComponentConfiguration(children.getJSONObject(lcv)));
      }
    }
    return config;
  }

  private final int statusCode;
  private String eTag = "";
  private CloudLinkConfiguration config;
  /**
   * The retry delay is in seconds: 15 * 60 = 900, used whenever retry-after is missing or does not
   * parse.
   */
  private int retry = 15 * 60;

  private static final Logger log = Logger.getLogger("cloudLink.auth.federated");

  private static final String CLOUD_LINK = "cloudLink";
  private static final String AUTHENTICATORS = "authenticators";
  private static final String TRANSPORTS = "transports";
  private static final String CHANNELS = "channels";
  private static final String COMPONENTS = "components";
  private static final String E_TAG = "ETag";
  private static final String NAME = "name";
  private static final String MODULE = "module";
  private static final String TYPE = "type";
  private static final String FACETS = "facets";
  private static final String FLAGS = "flags";
  private static final String VALUE = "value";
  private static final String PROPERTIES = "properties";

}
