package com.tridium.cloudLink.transport.internal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.qpid.proton.amqp.Symbol;
import org.apache.qpid.proton.amqp.messaging.Target;
import org.apache.qpid.proton.amqp.transport.SenderSettleMode;
import org.apache.qpid.proton.engine.BaseHandler;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.engine.EndpointState;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Link;
import org.apache.qpid.proton.engine.Sender;
import org.apache.qpid.proton.message.Message;
import org.apache.qpid.proton.reactor.FlowController;

/**
 * Event handlers for AMQP sender link.
 */
public abstract class AmqpSenderLinkHandler extends BaseHandler {

  // needs to be protected for subclasses
  protected AmqpSenderLinkHandler(Sender sender, String id, IAmqpSessionHandler parent) {
    // The subclass constructor sets linkAddress and adds to amqpProperties after this constructor
    // returns; onLinkInit reads both.
    this.id = id;
    this.sender = sender;
    parentSessionHandler = parent;
    inFlight = new HashMap<>();
    // Routes the sender's engine events to this handler; FlowController is added as a child
    // handler.
    setHandler(sender, this);
    // FlowController replenishes link credit automatically
    add(new FlowController());
  }

  /**
   * Close the link locally.
   *
   */
  void close() {
    if (sender.getLocalState() != EndpointState.CLOSED) {
      sender.close();
    }
    // Every pending send fails with the same exception; inFlight is not cleared here.
    final IOException ex = new IOException("Connection closed");
    for (final CompletableFuture<Delivery> future : inFlight.values()) {
      future.completeExceptionally(ex);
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
    final Target target = new Target();
    // linkAddress comes from the subclass constructor.
    target.setAddress(linkAddress);
    link.setTarget(target);
    link.setSenderSettleMode(SenderSettleMode.UNSETTLED);
    link.setProperties(amqpProperties);
    link.open();
  }

  /**
   * When connection opens.
   *
   * @param event get event endpoint
   */
  @Override
  public void onLinkRemoteOpen(Event event) {
    log.finest(event.toString());
    this.parentSessionHandler.linkOpened(this);
  }

  /**
   * When the message is received.
   *
   * @param event to get message
   */
  @Override
  public void onDelivery(Event event) {
    log.finest(event.toString());
    final Delivery delivery = event.getDelivery();
    if (delivery == null) {
      return;
    }
    // The tag is the decimal text written by sendMessage, e.g. "42" parses back to 42L; a tag in
    // any other form throws NumberFormatException.
    final long deliveryTag = Long.parseLong(new String(delivery.getTag(), StandardCharsets.UTF_8));
    final CompletableFuture<Delivery> future = inFlight.remove(deliveryTag);
    if (future == null) {
      log.info("Received acknowledgement for a message that this sender did not send " + deliveryTag);
    } else {
      future.complete(delivery);
    }
    // Freed in both branches so the engine can release the delivery.
    delivery.free();
  }

  /**
   * When connection close.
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
   * When connection close.
   *
   * @param event get event endpoint
   */
  @Override
  public void onLinkLocalClose(Event event) {
    log.finest(event.toString());
    final Link link = event.getLink();
    // Whichever close event arrives second closes the session, so it is closed only once both ends
    // are closed.
    if (link.getRemoteState() == EndpointState.CLOSED) {
      this.parentSessionHandler.close();
    }
  }

  /**
   * Returns a future completed with the delivery when it is acknowledged, or exceptionally if
   * encoding or sending fails or close() runs first.
   */
  CompletableFuture<Delivery> sendMessage(Message message) {
    // Tags wrap to 0 before reaching Long.MAX_VALUE, so the first tag is 1 and the largest is
    // Long.MAX_VALUE - 1.
    if (++nextTag == Long.MAX_VALUE) {
      nextTag = 0;
    }
    final byte[] deliveryTag = String.valueOf(nextTag).getBytes(StandardCharsets.UTF_8);

    final CompletableFuture<Delivery> future = new CompletableFuture<>();
    Delivery delivery = null;
    try {
      final int length;
      final int sent;
      // Encoding and sending stay under one lock because tmpBuffer is shared between callers.
      synchronized (tmpBuffer) { // the buffer is shared, only allow one use at a time
        length = message.encode(tmpBuffer, 0, tmpBuffer.length); // TODO: if message is larger, then can use message.getEncodedSize to increase buffer size
        delivery = sender.delivery(deliveryTag);
        sent = sender.send(tmpBuffer, 0, length);
      }
      log.finer(() -> "sent " + sent + " bytes to transport");
      // Registered before advancing so onDelivery can match the acknowledgement by tag.
      inFlight.put(nextTag, future);
      // advance returns true if the current delivery is complete, and we move to next
      if (!sender.advance() || sent != length) {
        // A delivery that did not complete, or a short write, fails the future.
        future.completeExceptionally(new IOException("unable to send message " + message.getMessageId()));
      }
    }
    catch (final Exception ex) {
      log.log(Level.INFO, "Error sending AMQP message " + message.getMessageId(),
          log.isLoggable(Level.FINE) ? ex : null);
      future.completeExceptionally(ex);
      // Advance past the failed delivery so the next send starts a new one, and free the delivery
      // if it was created.
      sender.advance();
      if (delivery != null) {
        delivery.free();
      }
    }
    return future;
  }

  // max size of message, not actual required
  private final byte[] tmpBuffer = new byte[1024 * 256];

  protected String id;
  protected Sender sender;
  protected String linkAddress;
  private long nextTag;
  protected Map<Symbol, Object> amqpProperties = new HashMap<>(); // "well-known properties that provide information about the link"
  final protected Map<Long, CompletableFuture<Delivery>> inFlight;
  protected IAmqpSessionHandler parentSessionHandler;
  private static final Logger log = Logger.getLogger("cloudLink.transport.amqp.client");

  {
    // Must stay below the amqpProperties declaration, since initializers run in textual order
    // before the constructor body.
    amqpProperties.put(Symbol.getSymbol("com.microsoft:api-version"), "2020-05-31-preview");
  }

}
