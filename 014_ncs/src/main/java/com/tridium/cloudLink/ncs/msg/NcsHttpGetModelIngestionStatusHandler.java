/*
 * Builds the HTTP GET that asks NCS for the ingestion status of one model export and turns the
 * reply into an IModelIngestStatusResult. Host, request properties and cert alias come from the
 * model channel config at construction. add supplies the device id, and toMessage forms the URL
 * from it and the config's export id, so add must come first. getFuture parses the response body
 * into an NcsModelIngestStatusResult for the channel future.
 */
package com.tridium.cloudLink.ncs.msg;

import com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.msg.IGetModelIngestionStatusHandler;
import com.tridium.cloudLink.msg.IModelIngestStatusResult;
import com.tridium.cloudLink.ncs.channel.BNcsModelChannelConfig;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NcsHttpGetModelIngestionStatusHandler implements IGetModelIngestionStatusHandler {
    private String deviceId;
    private final String host;
    private final String certAlias;
    private final Map<String, Object> requestProps;
    private final BNcsModelChannelConfig config;

    public NcsHttpGetModelIngestionStatusHandler(BChannelConfig channelConfig) {
        config = (BNcsModelChannelConfig) channelConfig;
        host = ((BFederatedIdentityAuthenticator) config.getAuthenticator(IGetModelIngestionStatusHandler.getOperationId())).getRegistrationHost();
        requestProps = config.getRequestProps();
        // Removed from the properties so that it reaches the request only through certAlias(...).
        certAlias = (String) requestProps.remove("cert-alias");
    }

    @Override
    public int add(String value) {
        // Kept for the URL path; no body is built, so 0 is returned.
        deviceId = value;
        return 0;
    }

    @Override
    public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<IModelIngestStatusResult> channelFuture, IMessage message) {
        CompletableFuture<IMessageResponse> reqFuture = new CompletableFuture<>();
        reqFuture.whenComplete((resp, err) -> {
            if (err != null) {
                channelFuture.completeExceptionally(err);
            } else {
                try {
                    // The response is closed after its body is read; a parse failure, a wrong
                    // response type or an error on close all complete the channel future
                    // exceptionally.
                    try (HttpResponseMessage response = (HttpResponseMessage) resp) {
                        IModelIngestStatusResult result = new NcsModelIngestStatusResult(response.getBodyAsString());
                        channelFuture.complete(result);
                    }
                } catch (Exception exc) {
                    channelFuture.completeExceptionally(exc);
                }
            }
        });
        return reqFuture;
    }

    @Override
    public IMessage toMessage(boolean isFinal) {
        URL url = null;
        try {
            url = new URI(new StringBuilder().append("https://").append(host).append(NcsMsgConstants.NCS_HTTP_EMS_INGESTION_API_PATH).append('/').append(deviceId)
                .append("?iteration=").append(config.getExportId()).toString()).toURL();
        } catch (URISyntaxException | MalformedURLException ex) {
            // Logged at INFO and not thrown; url then stays null.
            log.log(Level.INFO, "Unable to build URL for get model ingestion status request", log.isLoggable(Level.FINE) ? ex : null);
        }

        IMessage msg = new HttpRequestMessage.Builder(HttpRequestMessage.Method.GET, url, requestProps).mimeType("application/json").certAlias(certAlias).build();
        return msg;
    }

    private static final Logger log = Logger.getLogger("cloudLink.channel.model");

}
