/*
 * Turns a Delivery's outcome into a metadata-only IMessageResponse. It records the local and
 * remote delivery states as strings and carries no payload.
 */
package com.tridium.cloudLink.transport;

import com.tridium.cloudLink.CloudLinkConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.qpid.proton.engine.Delivery;

/**
 * AmqpResponse
 */
public class AmqpResponse
  implements IMessageResponse
{
  public AmqpResponse(Delivery delivery)
  {
    final Map<String, Object> temp = new HashMap<>();
    // Each key is added only when its state is non-null, so the map can be empty.
    if (delivery.getLocalState() != null)
    {
      temp.put("localState", delivery.getLocalState().toString());
    }
    if (delivery.getRemoteState() != null)
    {
      temp.put("remoteState", delivery.getRemoteState().toString());
    }
    // The map is wrapped as unmodifiable, so callers cannot alter the recorded states.
    result = Collections.unmodifiableMap(temp);
  }

  @Override
  public int getLength()
  {
    // Length is always 0 because this response has no payload.
    return 0;
  }

  @Override
  public byte[] getPayload()
  {
    return CloudLinkConstants.EMPTY_BYTES;
  }

  @Override
  public Map<String, Object> getMetadata()
  {
    return result;
  }

  private final Map<String, Object> result;
}
