package com.tridium.cloudLink.util;

import java.util.Objects;
import java.util.OptionalInt;

import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base class for jobs built around a Runnable.
 *
 */
@NiagaraType
@NiagaraProperty(
  name = "jobName",
  type = "String",
  defaultValue = "Runnable Named Job",
  flags = 7
)
public class BRunnableNamedJob extends BJob {

  public static final Property jobName = newProperty(7, "Runnable Named Job", null);

  public Type getType()
  {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BRunnableNamedJob.class);

  /**
   * Construct without an action.
   */
  public BRunnableNamedJob()
  {
    // action stays null here; a Thread started with a null target does nothing.
    this.priority = Thread.NORM_PRIORITY;
  }

  /**
   * Constructor with action, at normal priority.
   */
  public BRunnableNamedJob(Runnable action)
  {
    this(action, Thread.NORM_PRIORITY);
  }

  /**
   * Constructor with action and thread priority.
   */
  public BRunnableNamedJob(Runnable action, int threadPriority)
  {
    // A null action is rejected at construction rather than when the job runs.
    Objects.requireNonNull(action);
    this.action = action;
    this.priority = threadPriority;
  }

  /**
   * Run job.
   */
  @Override
  public void doRun(Context cx)
  {
    // Returns as soon as the thread starts. The thread is named after the job's path, and the job
    // state is not changed here when the action finishes.
    this.thread = new Thread(action, this.toPathString());
    this.thread.setPriority(priority);
    this.thread.start();
  }

  /**
   * Cancel job.
   */
  @Override
  public void doCancel(Context cx)
  {
    // Only a running job moves to canceling. The interrupt only signals the action, which must
    // check for interruption itself.
    if (getJobState().isRunning())
    {
      setJobState(BJobState.canceling);
      if (this.thread != null)
      {
        this.thread.interrupt();
      }
    }
  }

  /**
   * Returns the job name.
   */
  @Override
  public String toString(Context cx)
  {
    // The display text is the jobName property.
    return getJobName();
  }

  public String getJobName() { return getString(jobName); }

  public void setJobName(String v) { setString(jobName,v,null); }

  //////////////////////////////////////////////////////////////////
  // Attributes
  //////////////////////////////////////////////////////////////////

  /**
   * Callback.
   */
  protected Runnable action;

  /**
   * Thread the job is running in.
   */
  protected Thread thread;

  /**
   * Thread Priority the job is running in.
   */
  private int priority;

  /**
   * Check the thread priority the job is running in.
   */
  public OptionalInt getThreadPriority() {
    // Empty until doRun creates the thread; after that it reports the thread's priority, even once
    // the thread has finished.
    return (thread == null) ? OptionalInt.empty() : OptionalInt.of(thread.getPriority());
  }
}
