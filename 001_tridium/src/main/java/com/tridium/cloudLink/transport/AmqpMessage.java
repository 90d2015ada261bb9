/*
 * Adapts a Proton AMQP Message to IMessage. A received message is wrapped together with its
 * Delivery, while an outbound one is built from a byte payload and a metadata map. The payload
 * lives in a Data body section and the metadata in the application properties, and the IMessage
 * getters read both back.
 */
package com.tridium.cloudLink.transport;

import com.tridium.cloudLink.CloudLinkConstants;

import java.util.Arrays;
import java.util.Map;

import org.apache.qpid.proton.Proton;
import org.apache.qpid.proton.amqp.Binary;
import org.apache.qpid.proton.amqp.messaging.ApplicationProperties;
import org.apache.qpid.proton.amqp.messaging.Data;
import org.apache.qpid.proton.amqp.messaging.Properties;
import org.apache.qpid.proton.amqp.messaging.Section;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.message.Message;

/**
 * AmqpMessage
 */
public class AmqpMessage
  implements IMessage
{
  ///////////////////////////////////////////////////////////////////
  // Constructor(s)
  ///////////////////////////////////////////////////////////////////

  public AmqpMessage(Message message, Delivery delivery)
  {
    this.message = message;
    // A received message keeps the Delivery it arrived on, which getDelivery exposes.
    this.delivery = delivery;
  }

  public AmqpMessage(byte[] payload, Map<String, Object> metadata)
  {
    // Delivery stays null on this path; the payload becomes a Data section and the metadata
    // becomes the application properties.
    this.message = Proton.message();
    Binary binary = new Binary(payload);
    Section body = new Data(binary);
    this.message.setBody(body);
    this.message.setApplicationProperties(new ApplicationProperties(metadata));
  }

  ///////////////////////////////////////////////////////////////////
  // IMessage
  ///////////////////////////////////////////////////////////////////

  @Override
  public int getLength()
  {
    Section body = message.getBody();
    // Only a Data body carries bytes; any other body, or no body, reports a length of 0.
    if (body instanceof Data)
    {
      Data data = (Data)body;
      Binary payload = (Binary)data.getValue();
      return payload.getLength();
    }
    return 0;
  }

  @Override
  public byte[] getPayload()
  {
    Section body = message.getBody();
    if (body instanceof Data)
    {
      Data data = (Data)body;
      Binary payload = (Binary)data.getValue();
      // If the Binary spans its whole backing array, that array is returned without copying, so
      // writes to it show through. Otherwise only the window is copied; offset 4 with length 10
      // over a 20-byte array, for example, yields bytes 4 to 13.
      if (payload.getArrayOffset() == 0 && payload.getLength() == payload.getArray().length)
      {
        return payload.getArray();
      }
      return Arrays.copyOfRange(payload.getArray(), payload.getArrayOffset(),
                                payload.getArrayOffset() + payload.getLength());
    }
    // A body that is not Data yields the shared empty constant rather than null.
    return CloudLinkConstants.EMPTY_BYTES;
  }

  @Override
  public Map<String, Object> getMetadata()
  {
    ApplicationProperties properties = message.getApplicationProperties();
    // Returns null when the message carries no application properties.
    return properties == null ? null : properties.getValue();
  }

  ///////////////////////////////////////////////////////////////////
  // Accessors
  ///////////////////////////////////////////////////////////////////

  public Properties getAmqpProperties()
  {
    return message.getProperties();
  }

  public Delivery getDelivery()
  {
    return delivery;
  }

  public Message getMessage()
  {
    return message;
  }

  ///////////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////////

  private final Message message;
  private Delivery delivery;
}
