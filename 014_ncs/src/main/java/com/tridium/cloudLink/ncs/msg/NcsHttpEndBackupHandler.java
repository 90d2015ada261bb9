/*
 * Builds the HTTP POST that ends an NCS backup upload and sends the backup's metadata as a JSON
 * body. The constructor reads the host, request properties and cert alias from the backup channel
 * config and opens the root JSON object. add records the backup id and writes the metadata fields;
 * toMessage closes the object and posts it to the backups path followed by the backup id. add must
 * run before toMessage, because both the URL and the body depend on it. getFuture reports only
 * whether the request succeeded or failed.
 */
package com.tridium.cloudLink.ncs.msg;

import com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator;
import com.tridium.cloudLink.azure.file.AzureFileUploadStatus;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.file.IFileUploadStatus;
import com.tridium.cloudLink.msg.IEndFileUploadHandler;
import com.tridium.cloudLink.ncs.channel.BNcsBackupChannelConfig;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.json.JSONWriter;
import com.tridium.json.quick.QuickJSONWriter;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A handler that invokes an operation using standard HTTP. This message includes
 * extra information and request properties to work with NCS backup recovery process.
 */
public class NcsHttpEndBackupHandler implements IEndFileUploadHandler {
    private String backupID;
    private StringWriter stringWriter;
    private JSONWriter jsonSerializer;
    private final String host;
    private final String certAlias;
    private final Map<String, Object> requestProps;
    private final BNcsBackupChannelConfig config;
    /**
     * Counts the closing brace that toMessage appends, so add can report the final body size.
     */
    private static final int MSG_END_SIZE = 1;

    public NcsHttpEndBackupHandler(BChannelConfig channelConfig) {
        config = (BNcsBackupChannelConfig)channelConfig;
        host = ((BFederatedIdentityAuthenticator)config.getAuthenticator( IEndFileUploadHandler.getOperationId())).getRegistrationHost();
        requestProps = config.getRequestProps();
        // The cert alias is taken out of the properties so that it goes to the builder through
        // certAlias(...) rather than with the other request properties.
        certAlias = (String)requestProps.remove("cert-alias");
        initializeMessage();
    }

    @Override
    public int add(IFileUploadStatus value) {
        // The upload's correlation id serves as the NCS backup id in the end-request URL.
        backupID = value.getInfo().getCorrelationId();
        // Only Azure upload statuses carry metadata; for any other status the body stays an empty
        // object.
        if (value instanceof AzureFileUploadStatus) {
            Map<String, Object> backupMetadata = ((AzureFileUploadStatus) value).getRequest().getMetadata();
            jsonSerializer.key("initiator").value(backupMetadata.get("initiator"));
            jsonSerializer.key("notes").value(backupMetadata.get("notes"));
            jsonSerializer.key("algorithm").value(backupMetadata.get("algorithm"));
        }
        // Returns the current body length plus the one character still to come, which is the size
        // of the finished JSON text.
        return stringWriter.getBuffer().length() + MSG_END_SIZE;    }
    
    @Override
    public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<Void> channelFuture, IMessage message) {
        CompletableFuture<IMessageResponse> reqFuture = new CompletableFuture<>();
        // Only the outcome matters here: the response is discarded, and the channel future
        // completes with null or with the request's error.
        reqFuture.whenComplete((resp, err) -> {
            if (err != null) {
                channelFuture.completeExceptionally(err);
            } else {
                channelFuture.complete(null);
            }
        });
        return reqFuture;
    }
    
    @Override
    public IMessage toMessage(boolean isFinal) {
        URL url = null;
        try {
            url = new URI(new StringBuilder().append("https://").append(host).append(NcsMsgConstants.NCS_HTTP_BACKUP_API_PATH).append('/').append(backupID).toString()).toURL();
        } catch (MalformedURLException | URISyntaxException ex) {
                log.log(Level.WARNING, "Unable to build URL for end backup request", log.isLoggable(Level.FINE) ? ex : null);
        }

        // Close the root object.
        jsonSerializer.endObject();
        stringWriter.flush();
        
        IMessage msg = new HttpRequestMessage.HttpRequestMessageBuilder(HttpRequestMessage.HttpMethod.POST, url, requestProps).
            mimeType("application/json").
            body(stringWriter.toString()).
            certAlias(certAlias).
            build();
        return msg;
    }
    
    protected void initializeMessage() {
        stringWriter = new StringWriter();
        jsonSerializer = QuickJSONWriter.make(stringWriter);
        jsonSerializer.object(); // begin root object.
    }
    
    private static final Logger log = Logger.getLogger("cloudLink.channel.backup");

}
