/*
 * Lets a CompletableFuture be held as a Niagara struct: make wraps a future, setFuture replaces
 * it, and getFuture returns it as an Optional.
 */
package com.tridium.cloudLink.util;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Wrapper for a CompletableFuture so that it can be held as a BStruct.
 */
@NiagaraType
public class BCompletableFutureWrapper extends BStruct {

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCompletableFutureWrapper.class);

  private CompletableFuture<?> future;

  public static BCompletableFutureWrapper make(CompletableFuture<?> future) {
    final BCompletableFutureWrapper bFuture = new BCompletableFutureWrapper();
    bFuture.setFuture(future);
    return bFuture;
  }

  public void setFuture(CompletableFuture<?> future) {
    this.future = future;
  }

  public Optional<CompletableFuture<?>> getFuture() {
    // The field stays null until make or setFuture assigns it, and make(null) also leaves it null;
    // either way this returns an empty Optional.
    return future != null ? Optional.of(future) : Optional.empty();
  }
}
