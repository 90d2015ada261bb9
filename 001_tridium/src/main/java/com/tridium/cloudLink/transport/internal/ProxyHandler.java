package com.tridium.cloudLink.transport.internal;

import com.microsoft.azure.proton.transport.proxy.impl.ProxyHandlerImpl;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Map;

/**
 * Proxy handler for tunneling traffic through a web proxy
 */
public class ProxyHandler extends ProxyHandlerImpl {

  /**
   * Construct a proxy handler for tunneling traffic through a web proxy
   */
  public ProxyHandler() {
    super();
  }

  /**
   * Build an HTTP/1.1 CONNECT request for the proxy.
   * @param hostName host name for the inside
   * @param additionalHeaders headers to apply to proxy request
   * @return HTTP AMQP proxy request
   */
  @Override
  public String createProxyRequest(String hostName, Map<String, String> additionalHeaders) {
    final StringBuilder connectRequestBuilder = new StringBuilder();
    URI uri = null;
    try {
      // Parsed as a URI so the authority keeps the port; a string that does not parse falls back
      // to the base request.
      uri = new URI(hostName); // must use authority from URI, since could be web socket with port 443
    } catch (URISyntaxException e) {
      return super.createProxyRequest(hostName, additionalHeaders);
    }
    // using HTTP version 1.1
    connectRequestBuilder.append(String.format(Locale.ROOT,
        "CONNECT %1$s HTTP/1.1%2$sHost: %1$s%2$sConnection: Keep-Alive%2$s",
        uri.getAuthority(),
        "\r\n"));

    if (additionalHeaders != null) {
      additionalHeaders.forEach((header, value) -> {
        // Each header line ends in CRLF.
        connectRequestBuilder.append(String.format("%s: %s", header, value));
        connectRequestBuilder.append("\r\n");
      });
    }
    // The blank line ends the header block.
    connectRequestBuilder.append("\r\n");
    return connectRequestBuilder.toString();
  }

}
