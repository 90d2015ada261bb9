package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeHistoryChannelConfig;
import com.tridium.cloudLink.history.HistoryItemWrapper;
import com.tridium.cloudLink.msg.ISendHistoriesHandler;
import com.tridium.cloudLink.msg.SendHistoriesResult;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends history records over AMQP in the record shape of the history backfill file:
 * {"historyRecords":[{pointId, time, value, properties},...]}, one message per batch.
 * <p>
 * The channel builds a batch's message and then asks for its future, so the future reports the
 * record count of the message built last.
 */
public class ForgeAmqpSendHistoriesHandler
  extends ForgeAmqpHandler
  implements ISendHistoriesHandler
{
  public ForgeAmqpSendHistoriesHandler(BChannelConfig channelConfig)
  {
    // Throws ClassCastException unless the config is a BForgeHistoryChannelConfig.
    this.config = (BForgeHistoryChannelConfig)channelConfig;

    makeMessageHeaders(COMMAND, VERSION, config);

    initializeMessage();
  }

  @Override
  public int add(HistoryItemWrapper item)
  {
    serializer.serializeRecord(item);
    ++recordCount;

    // MSG_END_SIZE covers the closing "]}". This counts chars, not UTF-8 bytes.
    return stringWriter.getBuffer().length() + MSG_END_SIZE;
  }

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    // Closes the records array and the document before the base class reads the buffer, which a
    // non-final call then resets for the next batch.
    serializer.serializeEnd();
    sentRecordCount = recordCount;

    return super.toMessage(isFinal);
  }

  /**
   * A sent message completes channelFuture with the number of records it carried. A failed send
   * completes it exceptionally, so the export counts as failed.
   */
  @Override
  public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<SendHistoriesResult> channelFuture, IMessage message)
  {
    final int count = sentRecordCount;
    CompletableFuture<IMessageResponse> future = new CompletableFuture<>();

    future.whenComplete((resp, err) ->
      {
        if (err != null)
        {
          log.log(Level.WARNING, "History records message got error", log.isLoggable(Level.FINE) ? err : null);
          channelFuture.completeExceptionally(err);
        }
        else
        {
          log.finer(() -> String.format("History records message sent successfully: records=[%d]", count));
          channelFuture.complete(new ForgeAmqpSendHistoriesResult(count));
        }
      }
    );

    return future;
  }

  @Override
  protected void initializeMessage()
  {
    super.initializeMessage();

    serializer = new ForgeHistorySerializer(jsonSerializer);
    serializer.serializeStart();
    recordCount = 0;
  }

  @Override
  protected BAbstractTransport getTransport()
  {
    return config.getTransport(ISendHistoriesHandler.getOperationId());
  }

  private final BForgeHistoryChannelConfig config;
  private ForgeHistorySerializer serializer;
  private int recordCount;
  private int sentRecordCount;

  public static final String COMMAND = "HistoryRecordsMessage";
  public static final String VERSION = "1";

  // Number of characters that close the message
  private static final int MSG_END_SIZE = 2;

  private final static Logger log = Logger.getLogger("cloudLink.channel.history");
}
