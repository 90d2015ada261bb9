package com.tridium.cloudLink.transport.internal;

import com.tridium.cloudLink.util.IValueWrapper;
import com.tridium.cloudLink.util.StringWrapper;

import org.apache.qpid.proton.amqp.Symbol;
import org.apache.qpid.proton.engine.Receiver;

/**
 * Event handlers for AMQP telemetry receiver link.
 */
public class AmqpTelemetryReceiverLinkHandler extends AmqpReceiverLinkHandler {

  // TODO: use flags to indicate if already open
  AmqpTelemetryReceiverLinkHandler(Receiver receiver, String id, IAmqpSessionHandler parent) {
    super(receiver, id, parent);
    // The "id" entry of the connection info must be an IValueWrapper, or the cast throws.
    final String deviceId = StringWrapper.getString((IValueWrapper) parent.getClient().getConnectionInfo().get("id"));
    // Device "d1" gives "/devices/d1/messages/devicebound".
    this.linkAddress = String.format("/devices/%s/messages/devicebound", deviceId);
    this.amqpProperties.put(Symbol.getSymbol("com.microsoft:client-version"),
        String.format("com.tridium.cloudLink.amqp/0.0.1 (%s; %s; %s)", AmqpConstants.JAVA_RUNTIME,
            AmqpConstants.OPERATING_SYSTEM, AmqpConstants.PROCESSOR_ARCHITECTURE));
    // The correlation id is the device id as a Symbol.
    this.amqpProperties.put(Symbol.getSymbol("com.microsoft:channel-correlation-id"),
        Symbol.getSymbol(deviceId));
  }

  /**
   * Create a tag for the telemetry receiver link.
   *
   * @param deviceId device id
   * @param linkId link id
   * @return link tag
   */
  static String getTag(String deviceId, String linkId) {
    // Device "d1" and link "7" give "receiver_link_telemetry-d1-7".
    return "receiver_link_telemetry-" + deviceId + '-' + linkId;
  }
}
