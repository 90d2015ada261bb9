package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.msg.ISendModelCloseHandler;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Closes a Forge model export. The model files already went out with the entities, so closing
 * sends nothing: toMessage gives null and the future completes with the model properties.
 */
public class ForgeFileSendModelCloseHandler implements ISendModelCloseHandler
{
  public ForgeFileSendModelCloseHandler(BChannelConfig channelConfig)
  {
    // Closing sends nothing, so the config is not needed.
  }

  @Override
  public void setProperties(Map<String, Object> p)
  {
    properties = p;
  }

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    return null;
  }

  @Override
  public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<Map<String, Object>> channelFuture, IMessage message)
  {
    channelFuture.complete(properties);
    return CompletableFuture.completedFuture(null);
  }

  private Map<String, Object> properties;
}
