package com.tridium.cloudLink.transport.internal;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.qpid.proton.Proton;
import org.apache.qpid.proton.amqp.Symbol;
import org.apache.qpid.proton.amqp.messaging.Accepted;
import org.apache.qpid.proton.amqp.messaging.Rejected;
import org.apache.qpid.proton.amqp.messaging.Source;
import org.apache.qpid.proton.amqp.messaging.Target;
import org.apache.qpid.proton.amqp.transport.ErrorCondition;
import org.apache.qpid.proton.amqp.transport.ReceiverSettleMode;
import org.apache.qpid.proton.engine.BaseHandler;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.engine.EndpointState;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Link;
import org.apache.qpid.proton.engine.Receiver;
import org.apache.qpid.proton.message.Message;
import org.apache.qpid.proton.reactor.FlowController;

/**
 * Event handlers for AMQP receiver link.
 */
public abstract class AmqpReceiverLinkHandler extends BaseHandler {

  // needs to be protected for subclasses
  protected AmqpReceiverLinkHandler(Receiver receiver, String id, IAmqpSessionHandler parent) {
    // The subclass constructor sets linkAddress and adds to amqpProperties after this constructor
    // returns; onLinkInit reads both.
    this.id = id;
    this.receiver = receiver;
    parentSessionHandler = parent;
    // Routes the receiver's engine events to this handler; FlowController is added as a child
    // handler.
    setHandler(receiver, this);
    // FlowController keeps credit on the link so the remote can keep sending
    add(new FlowController());
  }

  /**
   * Close the link locally.
   */
  void close() {
    if (receiver.getLocalState() != EndpointState.CLOSED) {
      receiver.close();
    }
  }

  /////////////////////////////////////////////////////////////////////////
  // Handler Methods
  /////////////////////////////////////////////////////////////////////////

  /**
   * When the link is opening.
   *
   * @param event initializer
   */
  @Override
  public void onLinkInit(Event event) {
    log.finest(event.toString());
    final Link link = event.getLink();
    // Messages are received from the node named by linkAddress, which the subclass constructor
    // sets.
    final Source source = new Source();
    source.setAddress(linkAddress);
    link.setSource(source);
    final Target target = new Target();
    target.setAddress(linkAddress);
    link.setTarget(target);
    link.setReceiverSettleMode(ReceiverSettleMode.FIRST);
    link.setProperties(amqpProperties);
    link.open();
  }

  /**
   * When the link opens.
   *
   * @param event get event endpoint
   */
  @Override
  public void onLinkRemoteOpen(Event event) {
    log.finest(event.toString());
    this.parentSessionHandler.linkOpened(this);
  }

  /**
   * When a message is received.
   *
   * @param event to get message
   */
  @Override
  public void onDelivery(Event event) {
    log.finest(event.toString());
    final Delivery delivery = event.getDelivery();
    // A message split over several transfers is read once its last transfer has arrived.
    if (delivery == null || !delivery.isReadable() || delivery.isPartial()) {
      return;
    }
    final byte[] bytes = new byte[delivery.pending()];
    final int read = receiver.recv(bytes, 0, bytes.length);
    receiver.advance();
    try {
      final Message message = Proton.message();
      message.decode(bytes, 0, read);
      parentSessionHandler.getClient().messageReceived(message, delivery);
      delivery.disposition(Accepted.getInstance());
    }
    catch (final Exception ex) {
      // A message that cannot be decoded is rejected, so the remote does not send it again.
      log.log(Level.INFO, "Error receiving AMQP message on link " + id, log.isLoggable(Level.FINE) ? ex : null);
      final Rejected rejected = new Rejected();
      rejected.setError(new ErrorCondition(Symbol.getSymbol("amqp:decode-error"), String.valueOf(ex.getMessage())));
      delivery.disposition(rejected);
    }
    delivery.settle();
  }

  /**
   * When the remote closes the link.
   *
   * @param event get event endpoint
   */
  @Override
  public void onLinkRemoteClose(Event event) {
    log.finest(event.toString());
    final Link link = event.getLink();
    // A link still active locally means the remote closed first: report the loss, then close our
    // end. Otherwise both ends are closed and the session goes too.
    if (link.getLocalState() == EndpointState.ACTIVE) { // closed by remote
      log.config("unexpected remote close of link with id " + this.id);
      this.parentSessionHandler.linkLost(link.getRemoteCondition(), this);
      link.close();
    } else {
      this.parentSessionHandler.close();
    }
  }

  /**
   * When the link is closed locally.
   *
   * @param event get event endpoint
   */
  @Override
  public void onLinkLocalClose(Event event) {
    log.finest(event.toString());
    final Link link = event.getLink();
    // Whichever close event arrives second closes the session.
    if (link.getRemoteState() == EndpointState.CLOSED) {
      this.parentSessionHandler.close();
    }
  }

  protected String id;
  protected Receiver receiver;
  protected String linkAddress;
  protected Map<Symbol, Object> amqpProperties = new HashMap<>(); // "well-known properties that provide information about the link"
  protected IAmqpSessionHandler parentSessionHandler;
  private static final Logger log = Logger.getLogger("cloudLink.transport.amqp.client");

  {
    // Must stay below the amqpProperties declaration, since initializers run in textual order
    // before the constructor body.
    amqpProperties.put(Symbol.getSymbol("com.microsoft:api-version"), "2020-05-31-preview");
  }
}
