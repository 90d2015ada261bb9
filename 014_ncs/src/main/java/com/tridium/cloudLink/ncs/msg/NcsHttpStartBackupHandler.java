/*
 * Builds the HTTP POST, with no body, that starts an NCS backup and turns the reply into an
 * IFileUploadInfo. The constructor gets the registration host from the federated-identity
 * authenticator for the start-upload operation and takes the request properties from the backup
 * channel config. toMessage posts to the backups path, and getFuture parses the response body
 * through NcsHttpStartBackupResult into the channel future.
 */
package com.tridium.cloudLink.ncs.msg;

import com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.file.IFileUploadInfo;
import com.tridium.cloudLink.msg.IStartFileUploadHandler;
import com.tridium.cloudLink.ncs.channel.BNcsBackupChannelConfig;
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

public class NcsHttpStartBackupHandler implements IStartFileUploadHandler {
    private final String host;
    private final String certAlias;
    private final Map<String, Object> requestProps;
    private final BNcsBackupChannelConfig config;

    public NcsHttpStartBackupHandler(BChannelConfig channelConfig) {
        config = (BNcsBackupChannelConfig) channelConfig;
        host = ((BFederatedIdentityAuthenticator)config.getAuthenticator( IStartFileUploadHandler.getOperationId())).getRegistrationHost();
        requestProps = config.getRequestProps();
        // Taken out so that it reaches the builder through certAlias(...) and not with the other
        // properties.
        certAlias = (String)requestProps.remove("cert-alias");
    }

    @Override
    public int add(String value) {
        // The value is ignored and no body is built, so 0 is returned.
        return 0;
    }

    @Override
    public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<IFileUploadInfo> channelFuture, IMessage message) {
        CompletableFuture<IMessageResponse> reqFuture = new CompletableFuture<>();
        reqFuture.whenComplete((resp, err) -> {
            if (err != null) {
                channelFuture.completeExceptionally(err);
            } else {
                // try-with-resources closes the response; parsing or cast errors complete the
                // channel future exceptionally instead of escaping the callback.
                try (HttpResponseMessage response = (HttpResponseMessage) resp) {
                    IFileUploadInfo startBackupResult = new NcsHttpStartBackupResult( response.getBodyAsString());
                    channelFuture.complete(startBackupResult);
                } catch (Exception ex) {
                    channelFuture.completeExceptionally(ex);
                }
            }
        });
        return reqFuture;
    }

    @Override
    public IMessage toMessage(boolean isFinal) {
        URL url = null;
        try {
            url = new URI("https://" + host + NcsMsgConstants.NCS_HTTP_BACKUP_API_PATH).toURL();
        } catch (MalformedURLException | URISyntaxException ex) {
                log.log(Level.WARNING, "Unable to build URL for start backup request", log.isLoggable(Level.FINE) ? ex : null);
        }

        IMessage msg = new HttpRequestMessage.HttpRequestMessageBuilder(HttpRequestMessage.HttpMethod.POST, url, requestProps).
            certAlias(certAlias).
            build();
        return msg;
    }

    private static final Logger log = Logger.getLogger("cloudLink.channel.backup");
}
