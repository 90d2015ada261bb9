/*
 * Sends a device heartbeat over the container's heartbeat channel each time the policy fires and
 * waits for the reply with a timeout based on the next trigger time. doExecute reports each result
 * through executeOk or executeFail. Heartbeat timeouts are counted, and executeOk resets the
 * count, so only timeouts in a row add up. Once the count passes the channel's threshold, the
 * policy reconnects the heartbeat transport and records that reconnect, which spy shows.
 */
package com.tridium.cloudLink.forge.heartbeat;

import com.tridium.cloudLink.channel.BHeartbeatChannel;
import com.tridium.cloudLink.heartbeat.BHeartbeatPolicy;
import com.tridium.cloudLink.msg.ISendHeartbeatHandler;
import com.tridium.cloudLink.transport.BAbstractConnectedTransport;
import com.tridium.cloudLink.transport.BAbstractTransport;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import javax.baja.control.trigger.BIntervalTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Class for replacing <tt>BHeartbeatPolicy</tt> functionality on Forge/Edge Devices.
 * The heartbeat timeout is three quarters of the time left until the next trigger.
 */
@NiagaraType
@NiagaraProperty(
  name = "executionTime",
  type = "BTimeTrigger",
  defaultValue = "new BTimeTrigger(BIntervalTriggerMode.make(BRelTime.makeMinutes(5)))",
  override = true
)
public class BForgeHeartbeatPolicy
  extends BHeartbeatPolicy
{
  /*-
  class BForgeHeartbeatPolicy
  {
    properties
    {
      executionTime: BTimeTrigger
        default {[ new BTimeTrigger(BIntervalTriggerMode.make(BRelTime.makeMinutes(5))) ]}
        override
    }
  }
  -*/
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final Property executionTime = newProperty(0, new BTimeTrigger(BIntervalTriggerMode.make(BRelTime.makeMinutes(5))), null);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForgeHeartbeatPolicy.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public void doExecute() {
    // Declared outside the try so the timeout handler can cancel the pending heartbeat.
    CompletableFuture<Boolean> result = null;
    // Worked out once, before sending, so the wait and the timeout log message use the same
    // number.
    long timeout = getTimeoutSec();
    try {
      result = ((BHeartbeatChannel) getContainer().getChannel()).heartbeat();
      // Blocks the executing thread for at most timeout seconds. A future completed with false
      // counts as a failure, not as a timeout.
      if(result.get(timeout, TimeUnit.SECONDS)) {
        executeOk();
      }
      else {
        executeFail("Device Heartbeat task failed");
      }
    }
    catch(ExecutionException e) {
      Throwable cause = e.getCause();
      // The underlying cause is attached only when FINEST logging is on, so the INFO entry
      // normally has no stack trace.
      log.log(Level.INFO, "Device Heartbeat send task failed with exception ", log.isLoggable(Level.FINEST) ? cause : null);
      executeFail(e.getLocalizedMessage());
    }
    catch(InterruptedException e) {
      log.warning("Device Heartbeat send task was interrupted");
      executeFail("Device Heartbeat send task was interrupted");
    }
    catch(TimeoutException e) {
      log.warning(() -> String.format("Device Heartbeat send task timed out, no response after %s seconds", timeout));
      // Cancels the abandoned request so a late reply is not used.
      result.cancel(true);
      BHeartbeatChannel channelBase = (BHeartbeatChannel) getContainer().getChannel();
      timeoutCount = timeoutCount + 1;
      // The count must be strictly greater than the threshold, so with a threshold of 3 the fourth
      // timeout in a row triggers the reconnect.
      if(timeoutCount > channelBase.getTimeoutThreshold()) {
        BAbstractTransport connectedTransport = channelBase.getChannelConfig().getTransport(ISendHeartbeatHandler.getOperationId());
        // Only transports that hold a connection can reconnect. For any other transport the count
        // keeps growing and no reconnect happens.
        if(connectedTransport instanceof BAbstractConnectedTransport) {
          log.fine("exceeded threshold for heartbeat timeouts, reconnecting.");
          ((BAbstractConnectedTransport)connectedTransport).reconnect();
          // Resetting the count means another full run of timeouts is needed before the next
          // reconnect.
          timeoutCount = 0;
          reconnectCount++;
          reconnectTime = BAbsTime.now().getMillis();
        }
      }
      executeFail("Device Heartbeat send task timed out");
    }
    catch (Exception e) {
      log.warning(() -> String.format("Device Heartbeat send task failed: %s", e));
      executeFail(e.getLocalizedMessage());
    }
  }

  public Map<String, Object> getPayloadProperties() {
    // Single entry holding the station's current time in its encoded string form.
    return Collections.singletonMap("SystemTime", BAbsTime.now().encodeToString());
  }

  @Override
  public void executeOk() {
    // Any success clears the timeout count, so the reconnect threshold applies only to timeouts in
    // a row.
    timeoutCount = 0;
    super.executeOk();
  }

  private long getTimeoutSec() {
    // END_OF_TIME means no next trigger is scheduled, so a fixed 240 second wait is used.
    if(getExecutionTime().getNextTrigger().equals(BAbsTime.END_OF_TIME)) {
      return FOUR_MINUTES_IN_SECONDS;
    }
    // Divides before multiplying, so the result is rounded down to whole quarter-units. For
    // example, a trigger 300000 ms away gives 300000/4000=75, times 3 = 225 seconds, while 3999 ms
    // gives 0 seconds.
    return (getExecutionTime().getNextTrigger().getMillis() - BAbsTime.now().getMillis()) / 4000 * 3;
  }

  /**
   * Spy showing the heartbeat timeout, timeout count and reconnect state.
   */
  @Override
  public void spy(SpyWriter out) throws Exception {
    out.startProps("Forge Heartbeat Policy");
    out.prop("Heartbeat timeout seconds", getTimeoutSec());
    out.prop("Heartbeat timeouts", timeoutCount);
    out.prop("Timeout threshold", ((BHeartbeatChannel) getContainer().getChannel()).getTimeoutThreshold());
    out.prop("Timeout based reconnect attempts", reconnectCount);
    out.prop("Last reconnect attempt time", BAbsTime.make(reconnectTime).encodeToString());
    out.endProps();
    super.spy(out);
  }

  /**
   * Heartbeat timeouts in a row since the last success or reconnect.
   */
  private int timeoutCount;
  private int reconnectCount;
  /**
   * Time of the last reconnect in epoch milliseconds. It stays 0 until the first reconnect.
   */
  private long reconnectTime;

  private static final long FOUR_MINUTES_IN_SECONDS = 240;
}
