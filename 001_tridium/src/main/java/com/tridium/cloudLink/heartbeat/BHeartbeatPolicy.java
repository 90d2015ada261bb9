package com.tridium.cloudLink.heartbeat;

import com.tridium.cloudLink.channel.BHeartbeatChannel;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.driver.util.BAbstractDescriptor;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A heartbeat policy sends a heartbeat message through the heartbeat channel that holds its
 * container each time it executes: when its executionTime trigger fires or the execute action is
 * invoked. The outcome is kept as the descriptor's last success / last failure and status.
 */
@NiagaraType
public class BHeartbeatPolicy
  extends BAbstractDescriptor
{

//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHeartbeatPolicy.class);

//endregion Type

  public BHeartbeatPolicy() {}

  @Override
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BHeartbeatPolicyContainer;
  }

  /**
   * The container holding this policy, or null while unparented.
   */
  public BHeartbeatPolicyContainer getContainer()
  {
    return getParent() instanceof BHeartbeatPolicyContainer ? (BHeartbeatPolicyContainer)getParent() : null;
  }

  @Override
  public void doExecute()
  {
    BHeartbeatPolicyContainer container = getContainer();
    BHeartbeatChannel channel = container == null ? null : container.getChannel();
    if (channel == null)
    {
      executeFail("Heartbeat channel not found");
      return;
    }

    executeInProgress();
    try
    {
      Boolean sent = channel.heartbeat().get(HEARTBEAT_TIMEOUT_MINUTES, TimeUnit.MINUTES);
      if (sent != null && sent)
      {
        executeOk();
      }
      else
      {
        executeFail("Heartbeat message failed.");
      }
    }
    catch (ExecutionException e)
    {
      Throwable cause = e.getCause() != null ? e.getCause() : e;
      log.log(Level.WARNING, "Heartbeat send task failed with exception ", log.isLoggable(Level.FINE) ? cause : null);
      executeFail(cause.getLocalizedMessage());
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
      executeFail("Heartbeat send task was interrupted");
    }
    catch (TimeoutException e)
    {
      executeFail("Heartbeat send task timed out, no response");
    }
    catch (RuntimeException e)
    {
      log.log(Level.WARNING, "A runtime exception occurred while sending the Heartbeat message", log.isLoggable(Level.FINE) ? e : null);
      executeFail(e.getLocalizedMessage());
    }
  }

  private static final int HEARTBEAT_TIMEOUT_MINUTES = 2;

  protected static final Logger log = Logger.getLogger("cloudLink.channel.heartbeat");
}
