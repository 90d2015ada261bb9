/*
 * Stands in as a command container that handles nothing: it sets up no routes and reports no
 * command ids. Both send methods log the request's message id and return a future that is already
 * completed with false, so callers get an immediate negative answer.
 */
package com.tridium.cloudLink.command;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNullCommandContainer is an implementation of {@link BCommandContainer} that does nothing.
 */
@NiagaraType
public class BNullCommandContainer extends BCommandContainer {
  @Override
  public void setupRoutes()  {

  }

  @Override
  public Set<String> getCommandIds() {
    return Collections.emptySet();
  }

  @Override
  public CompletableFuture<Boolean> sendError(CommandRequest request, int errCode) {
    log.info("sendError called on NullCommandContainer " + request.getMessageId());
    // Completing the future before returning it means any get or join on it returns false at once
    // without blocking.
    CompletableFuture<Boolean> future = new CompletableFuture<>();
    future.complete(false);
    return future;
  }

  @Override
  public CompletableFuture<Boolean> sendStatusEvent(CommandRequest request, int statusCode) {
    CompletableFuture<Boolean> future = new CompletableFuture<>();
    log.info("sendStatusEvent called on NullCommandContainer " + request.getMessageId());
    future.complete(false);
    return future;
  }

  public Type getType() {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BNullCommandContainer.class);

}
