package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.json.JSONWriter;

/**
 * Writes an event of type {@code T} as JSON into a message body.
 */
public interface IEventSerializer<T>
{
  void serialize(T event, BChannelConfig channelConfig, JSONWriter jw);
}
