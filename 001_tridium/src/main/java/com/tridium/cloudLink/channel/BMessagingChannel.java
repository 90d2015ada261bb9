/*
 * Channel for sending caller-built messages over a named transport type. sendAsync checks the
 * channel config, wraps the message with a new future and the transport's retry count, puts it on
 * the channel config's queue for that transport type, and then wakes the transport. The future is
 * returned to the caller and is completed by whatever processes the queue. send wraps sendAsync
 * and blocks on that future.
 */
package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperty(name = "channelType", type = "BString", defaultValue = "BString.make(CloudLinkConstants.CLOUD_LINK_CHANNEL_MESSAGING)", override = true, flags = 1)
public class BMessagingChannel extends BAbstractClientChannel {

  /**
   * Override for channelType property:
   * Default value is "Messaging"
   */
  public static final Property channelType = newProperty(Flags.READONLY, BString.make("Messaging"), null);

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMessagingChannel.class);

  /**
   * Reports only this channel's own type.
   */
  public Type[] getServiceTypes() {
    return new Type[] { TYPE };
  }

  /********************************************************************************/
  /*******************  SYNC MESSAGING ********************************************/
  /********************************************************************************/

  public IMessageResponse send(String transportType, IMessage message) {
    try {
      BAbstractTransport transport = getChannelConfig().getTransport(transportType);
      // Waits at most the transport's default message timeout, converted to milliseconds.
      return sendAsync(transportType, message).get(transport.getDefaultMessageTimeout().getMillis(), TimeUnit.MILLISECONDS);
    } catch (Exception ex) {
      // Any failure is logged here and turned into a null result: an IllegalStateException from
      // sendAsync, a timeout, an interrupt or an ExecutionException. Callers therefore cannot tell
      // these failures apart.
      log.log(Level.INFO, "error sending message:" + ex.getMessage(), log.isLoggable(Level.FINE) ? ex : null);
      return null;
    }
  }

  /********************************************************************************/
  /*******************  ASYNC MESSAGING *******************************************/
  /********************************************************************************/
  public CompletableFuture<IMessageResponse> sendAsync(String transportType, IMessage message) {
    // A configuration problem is thrown to the caller rather than returned as a failed future.
    final Optional<String> errMsg = checkChannelConfig();
    if (errMsg.isPresent()) {
      throw new IllegalStateException(errMsg.get());
    }

    final CompletableFuture<IMessageResponse> future = new CompletableFuture<>();
    final BAbstractTransport transport = getChannelConfig().getTransport(transportType);

    // The wrapper holds the future that the queue side completes, and the retry count read from
    // this transport.
    final MessageWrapper<IMessage> wrapper = new MessageWrapper<>(message, future, transport.getMessageRetries());

    // The message is queued before notifyPending, so the transport finds it when it wakes.
    getChannelConfig().enqueueMessage(transportType, wrapper);

    transport.notifyPending();
    return future;
  }


  @Override
  public BIcon getIcon()
  {
    return BIcon.make(lex.getText("MessagingChannel.icon"));
  }

  private Optional<String> checkChannelConfig() {
    final StringBuilder err = checkChannelConfigCommon(SEND_MESSAGE_ERROR);
    // An empty builder means no problem was found. Otherwise the text minus its final character
    // becomes the error message.
    return (err.length() > 0) ? Optional.of(err.substring(0, err.length() - 1)) : Optional.empty();
  }


  private static final Logger log = Logger.getLogger("cloudLink.channel.messaging");
  private static final String SEND_MESSAGE_ERROR = "Could not send message";
}
