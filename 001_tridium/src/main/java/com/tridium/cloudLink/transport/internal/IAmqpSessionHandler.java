package com.tridium.cloudLink.transport.internal;

import org.apache.qpid.proton.amqp.transport.ErrorCondition;
import org.apache.qpid.proton.engine.BaseHandler;

/**
 * Parent of the link handlers, which report opened and lost links and call close once both ends of
 * a link are closed.
 */
public interface IAmqpSessionHandler {

  /**
   * Record that this link is known to have been opened successfully.
   * @param opened the link that is known to have been opened
   */
  void linkOpened(BaseHandler opened);

  /**
   * Record that this link has been lost. Whether it will be reopened is undetermined.
   */
  void linkLost(ErrorCondition condition, BaseHandler lost);

  /**
   * Close the session.
   */
  void close();

  /**
   * Get the parent client for the current session.
   * @return the parent client
   */
  AmqpClient getClient();
}
