package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.file.FileUploadRequest;
import com.tridium.cloudLink.file.FileUploader;
import com.tridium.cloudLink.model.BModelExportPolicy;
import com.tridium.cloudLink.model.BModelExportPolicyContainer;
import com.tridium.cloudLink.msg.ISendModelEntitiesHandler;
import com.tridium.cloudLink.msg.ISendModelResult;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javax.baja.job.BJob;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Channel that exports model entities through its channel config, driven by the export policies
 * held in the policies container.
 */
@NiagaraType
@NiagaraProperties({
@NiagaraProperty(
  name = "channelType",
  type = "BString",
  defaultValue = "BString.make(CLOUD_LINK_CHANNEL_MODEL)",
  override = true,
  flags = Flags.READONLY
),
@NiagaraProperty(
  name = "policies",
  type = "BModelExportPolicyContainer",
  defaultValue = "new BModelExportPolicyContainer()",
  flags = 256
)
})
public class BModelChannel
  extends BAbstractClientChannel
{

////////////////////////////////////////////////////////////////
// Property "channelType"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code channelType} property.
   */
  public static final Property channelType = newProperty(Flags.READONLY, BString.make("Model"), null);

////////////////////////////////////////////////////////////////
// Property "policies"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code policies} property.
   * @see #getPolicies
   * @see #setPolicies
   */
  public static final Property policies = newProperty(256, new BModelExportPolicyContainer(), null);

  /**
   * Get the container for the {@code policies} property.
   * @see #policies
   */
  public BModelExportPolicyContainer getPolicies() { return (BModelExportPolicyContainer)get(policies); }

  /**
   * Set the container for the {@code policies} property.
   * @see #policies
   */
  public void setPolicies(BModelExportPolicyContainer v) { set(policies, v, null); }
////////////////////////////////////////////////////////////////
// Type 
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModelChannel.class);

  // Registers this channel under its own type only.
  public Type[] getServiceTypes()
  {
    return new Type[] { BModelChannel.TYPE };
  }
  
  /**
   * Send the model via the configured channel
   * @param policy the policy to drive the model export
   * @return future completed once the model has been closed
   */
  public CompletableFuture<Map<String, Object>> sendModel(BModelExportPolicy policy)
  {
    // The export runs as open model, encode and send entities, then close model. Setup failures
    // are returned as an already-failed future rather than thrown.
    BJob job = policy.getJob();

    Optional<String> errMsg = checkChannelConfig();
    if(errMsg.isPresent())
    {
      CompletableFuture<Map<String,Object>> exFuture = new CompletableFuture<>();
      exFuture.completeExceptionally(new IllegalStateException(errMsg.get()));
      return exFuture;
    }

    // The channel config must be a BAbstractModelChannelConfig. Any other type throws
    // ClassCastException here, synchronously, instead of failing the future.
    BAbstractModelChannelConfig config = (BAbstractModelChannelConfig)getChannelConfig();

    Optional<BCloudConnectionService> ccsOpt = getConnectionService();
    if(!ccsOpt.isPresent())
    {
      CompletableFuture<Map<String,Object>> exFuture = new CompletableFuture<>();
      exFuture.completeExceptionally(new IllegalStateException("Unable to locate Cloud Connection Service."));
      return exFuture;
    }

    BCloudConnectionService ccs = ccsOpt.get();

    // Prepare the exports model properties that can be shared
    Map<String, Object> modelProps = makeModelProperties(policy);

    // Close runs only after every entity future completes normally. If open or any send fails, the
    // chain completes exceptionally and closeModel is not called.
    return config.openModel(job, ccs, modelProps).thenCompose(r ->
    {
      // Open results go into the same map the handler later reads through a read-only view, so
      // entity encoding and close both see them.
      modelProps.putAll(r);
      return CompletableFuture.allOf(encodeEntities(job, ccs, modelProps, policy)
        .toArray(CloudLinkConstants.EMPTY_COMP_FUTURE_ARRAY));
    }).thenComposeAsync(r -> config.closeModel(job, ccs, modelProps));
  }

  @Override
  public BIcon getIcon()
  {
    return BIcon.make(lex.getText("ModelChannel.icon"));
  }

  @Override
  protected void propagateStatus()
  {
    // Each policy in every policy container child re-evaluates its status after the channel's own
    // status changes.
    super.propagateStatus();

    BModelExportPolicyContainer[] containers = getChildren(BModelExportPolicyContainer.class);

    for(BModelExportPolicyContainer container : containers)
    {
      BModelExportPolicy[] modelExportPolicies = container.getChildren(BModelExportPolicy.class);

      for(BModelExportPolicy modelExportPolicy : modelExportPolicies)
      {
        modelExportPolicy.updateStatus();
      }
    }
  }

  /**
   * Encode the model entities and send them to the transport.
   * @param job the running job
   * @param ccs the connection service
   * @param modelProperties properties shared used in model export
   * @param policy the policy driving model export
   * @return list of futures for each message sent to transport.
   */
  protected List<CompletableFuture<ISendModelResult>> encodeEntities(BJob job,
                                                                     BCloudConnectionService ccs,
                                                                     Map<String, Object> modelProperties,
                                                                     BModelExportPolicy policy)
  {
    // This method never throws. On any failure it returns exactly one failed future, so allOf in
    // sendModel fails with the original exception.
    List<CompletableFuture<ISendModelResult>> compFutures = new ArrayList<>();

    try
    {
      BAbstractTransport transport = getChannelConfig().getTransport(ISendModelEntitiesHandler.getOperationId());

      if (!transport.canSend())
      {
        throw new IllegalStateException(lex.getText("model.transport.error"));
      }

      // Every add whose reported size reaches this limit triggers a send. With a limit of 0 or -1,
      // each entity goes out as its own message.
      int maxMsgSize = getChannelConfig().getMaxMessageSize(ISendModelEntitiesHandler.getOperationId());

      BAbstractCloudLinkHandlerFactory msgFactory = (BAbstractCloudLinkHandlerFactory) ccs.getMessageHandlerFactory(
        getPlatformType(), transport.getTransportType())
        .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

      // Get the model entities handler
      try (ISendModelEntitiesHandler messageHandler = msgFactory.getMessageHandler(ISendModelEntitiesHandler.class, getChannelConfig()))
      {
        // The handler gets a read-only view. Only sendModel's open step adds to the map.
        messageHandler.setProperties(Collections.unmodifiableMap(modelProperties));

        // Job status is checked before encoding and after each send. An exception from it lands in
        // the catch below and fails the export.
        BAbstractModelChannelConfig.checkJobStatus(job);
        job.log().message("cloudLink", "model.encoding.entities.start");

        int numEnt = 0;
        while (policy.hasNext())
        {
          // The returned size is compared to the limit, so a message may exceed it by the last
          // entity added.
          int size = messageHandler.add(policy.next());

          ++numEnt;
          logEntity(numEnt, job);

          // Send the message once it has reached the maximum size
          if (size >= maxMsgSize)
          {
              // The message is flagged final only when it consumed the last entity.
              compFutures.add(sendMessage(messageHandler, transport, !policy.hasNext()));
              BAbstractModelChannelConfig.checkJobStatus(job);
          }
        }

        // Send any left overs not sent on a full message
        if (messageHandler.hasData())
        {
            // Leftover data is always the last message, so it is always final.
            compFutures.add(sendMessage(messageHandler, transport, true));
            BAbstractModelChannelConfig.checkJobStatus(job);
        }
      }

      job.log().message("cloudLink", "model.encoding.entities.finish");
    }
    catch (Exception ex)
    {
      // Cancelling affects only futures not yet complete. The list is then replaced by a single
      // failed future.
      compFutures.forEach(f -> f.cancel(true));
      // Clear out any extra futures that are in "cancelled" state
      compFutures.clear();

      // Just add a single failed future
      CompletableFuture<ISendModelResult> extFut = new CompletableFuture<>();
      extFut.completeExceptionally(ex);
      compFutures.add(extFut);
    }

    return compFutures;
  }

  /**
   * Builds up model properties used during export.
   * @param policy the model policy
   * @return model properties
   */
  protected Map<String, Object> makeModelProperties(BModelExportPolicy policy)
  {
    // The map is mutable because openModel results are merged into it later.
    Map<String, Object> properties = new HashMap<>();

    Context ctx = policy.getContext();

    properties.put(CONTEXT_PROP, ctx);
    properties.put(POLICY_PROP, policy);
    properties.put(STATION_NAME_PROP, Sys.getStation().getStationDisplayName(ctx));

    return properties;
  }

  /**
   * Send the model message using the transport
   * @param modelHandler the model handler to create message and handle future
   * @param transport the transport to use
   * @param isFinal whether this is the last message being sent
   * @return future returned from handler
   */
  protected CompletableFuture<ISendModelResult> sendMessage(ISendModelEntitiesHandler modelHandler,
                                                            BAbstractTransport transport,
                                                            boolean isFinal)
  {
    final CompletableFuture<ISendModelResult> channelFuture = new CompletableFuture<>();

    // When not operational, toMessage is never called, so the handler keeps its pending entities.
    if (!isOperational() )
    {
      log.config("Unable to send model because channel is not operational");
      channelFuture.completeExceptionally(new RuntimeException("Unable to send model because channel is not operational"));
      return channelFuture;
    }

    IMessage message = modelHandler.toMessage(isFinal);

    if(message == null)
    {
      // No message to send, let the handler resolve the channel future
      modelHandler.getFuture(channelFuture, null);
    }
    else if (message instanceof FileUploadRequest)
    {
      Optional<FileUploader> optUploader = getConnectionService().flatMap(c -> c.getFileUploader(this));
      if(!optUploader.isPresent())
      {
        log.warning("Unable to get file uploader to upload model file.");
        channelFuture.completeExceptionally(new Exception("unable to get file uploader"));
        return channelFuture;
      }

      FileUploader uploader = optUploader.get();

      // The upload outcome is forwarded to the handler's message future. A successful upload
      // completes it with a null response.
      CompletableFuture<IMessageResponse> messageFuture = modelHandler.getFuture(channelFuture);

      uploader.upload((FileUploadRequest) message).whenComplete((resp, err) ->
      {
        if (err != null)
        {
          messageFuture.completeExceptionally(err);
        }
        else
        {
          messageFuture.complete(null);
        }
      });
    }
    else // send as normal
    {
      // The message is queued with the transport's retry count and resolves channelFuture through
      // the handler. Queueing runs privileged, so it does not depend on the caller's permissions.
      MessageWrapper<IMessage> wrapper = new MessageWrapper<>(message, modelHandler.getFuture(channelFuture), transport.getMessageRetries());

      AccessController.doPrivileged((PrivilegedAction<Void>)() ->
      {
        getChannelConfig().enqueueMessage(ISendModelEntitiesHandler.getOperationId(), wrapper);
        return null;
      });

      // The transport is notified only after the enqueue, so the message is already in the queue
      // when it looks.
      transport.notifyPending();
    }

    return channelFuture;
  }

  private Optional<String> checkChannelConfig()
  {
    StringBuilder err = checkChannelConfigCommon(lex.get("cloudLink.model.error"));
    // Drops the final character of the accumulated text. An empty builder means the config is
    // valid.
    return err.length() > 0 ? Optional.of(err.substring(0,err.length()-1)) : Optional.empty();
  }

  /**
   * Log message every determined number of entities processed. This helps limit the
   * number of log messages while also giving the users periodic updates.
   * @param numComp the current count.
   * @param job the job to do logging against
   */
  protected static void logEntity(int numComp, BJob job)
  {
    // For example, entities 10, 20 … 100 are logged, then only 200, 300 and so on.
    final int logFreq = numComp <= logUpdateLessFreq ? logUpdateMoreFreq : logUpdateLessFreq;
    if(numComp % logFreq == 0) job.log().message("cloudLink", "model.encoding.entities.processed.number", String.valueOf(numComp));
  }

  private static final Logger log = Logger.getLogger("cloudLink.channel.model");

  // Keys into the model properties map shared with the handler and config.
  public static final String CONTEXT_PROP = "context";
  public static final String POLICY_PROP = "policy";
  public static final String AD_HOC_TAGS_PROP = "adHocTag";
  public static final String AD_HOC_RELATION_PROP = "adHocRelation";
  public static final String STATION_NAME_PROP = "stationName";

  // Not final, so the logging cadence can be changed at runtime.
  protected static int logUpdateMoreFreq = 10;
  protected static int logUpdateLessFreq = 100;
}
