// Stand-in for the host framework (javax.baja.job): a job the station's job service runs on its
// own thread, with a state, progress and a log.
package javax.baja.job;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BJob
  extends BComponent
{
  public static final Property jobState = newProperty(Flags.READONLY | Flags.TRANSIENT, BJobState.unknown, null);
  public static final Property progress = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);
  public static final Property startTime = newProperty(Flags.READONLY | Flags.TRANSIENT, BAbsTime.NULL, null);
  public static final Property endTime = newProperty(Flags.READONLY | Flags.TRANSIENT, BAbsTime.NULL, null);
  public static final Action cancel = newAction(0, null);

  public BJobState getJobState() { return (BJobState)get(jobState); }
  public int getProgress() { return getInt(progress); }
  public BAbsTime getStartTime() { return (BAbsTime)get(startTime); }
  public BAbsTime getEndTime() { return (BAbsTime)get(endTime); }

  public void cancel() { invoke(cancel, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJob.class);

  public BJob() {}

  // region Run

  /** Hands the job to the station's job service; the ord resolves to the job. */
  public BOrd submit(Context cx)
  {
    return BJobService.getService().submit(this, cx);
  }

  /** Runs the job on the job service's thread: running, then doRun. */
  final void runJob(Context cx)
  {
    set(startTime, BAbsTime.now(), null);
    setJobState(BJobState.running);
    heartbeat();
    try
    {
      doRun(cx);
    }
    catch (JobCancelException e)
    {
      log().message(e.getMessage());
      canceled();
    }
    catch (Throwable e)
    {
      failed(e);
    }
  }

  /** The job's work; a job that completes later sets its end state itself. */
  public void doRun(Context cx)
    throws Exception
  {
  }

  /** Asks a running job to stop: it is canceling until it ends. */
  public void doCancel(Context cx)
  {
    if (getJobState().isRunning()) setJobState(BJobState.canceling);
  }

  // endregion

  // region State

  public void setJobState(BJobState state)
  {
    set(jobState, state, null);
    if (state.isComplete()) set(endTime, BAbsTime.now(), null);
  }

  /** True until the job ends or is asked to cancel. */
  public boolean isAlive()
  {
    BJobState s = getJobState();
    return !s.isComplete() && !s.isCanceling();
  }

  public void progress(int percent)
  {
    setInt(progress, Math.max(0, Math.min(100, percent)), null);
    heartbeat();
  }

  public void heartbeat() { heartbeat = System.currentTimeMillis(); }

  public long getHeartbeatMillis() { return heartbeat; }

  public void success()
  {
    log().success("Success");
    setJobState(BJobState.success);
  }

  public void canceled()
  {
    log().message("Canceled");
    setJobState(BJobState.canceled);
  }

  public void failed(Throwable cause)
  {
    log().failed("Failed", cause);
    setJobState(BJobState.failed);
  }

  public JobLog log() { return log; }

  /** The job's slot path, or its type when it is not in the station. */
  public String toPathString()
  {
    SlotPath p = getSlotPath();
    return p == null ? getType().toString() : p.getBody();
  }

  // endregion

  private final JobLog log = new JobLog(getClass().getSimpleName());
  private volatile long heartbeat;
}
