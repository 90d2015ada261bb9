package com.tridium.cloudLink.history;

import com.tridium.cloudLink.channel.BHistoriesChannel;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.control.trigger.BIntervalTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.Queue;
import javax.baja.util.ThreadPoolWorker;

/**
 * Container for cloud history export config.  This single element manages export configs, such that only a limited
 * number of them are executing at once.
 */
@NiagaraType
@NiagaraProperty(
    name = "maxConcurrentExportExecutions", 
    type = "int", 
    defaultValue = "10",
    facets = @Facet(name = "BFacets.MIN", value = "MIN_THREAD_POOL_SIZE")
  )
@NiagaraProperty(
    name = "retryTrigger", 
    type = "BTimeTrigger", 
    defaultValue = "new BTimeTrigger(BIntervalTriggerMode.make(BRelTime.makeMinutes(15)))"
  )
@NiagaraProperty(
    name = "autoExport", 
    type = "BCloudHistoryAutoExportConfig", 
    defaultValue = "new BCloudHistoryAutoExportConfig()"
  )
@NiagaraActions( {
  @NiagaraAction(name = "executeAll"),
  @NiagaraAction(name = "retryFailedExports")
  }
)
public final class BCloudHistoryExportConfigContainer
  extends BComponent
{
  // Used both as the property's MIN facet and as the clamp at runtime.
  private static final int MIN_THREAD_POOL_SIZE = 2;

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  /** Slot for the {@code maxConcurrentExportExecutions} property. */
  @SuppressWarnings("all")
  public static final Property maxConcurrentExportExecutions = newProperty(0, 10, BFacets.make(BFacets.MIN, BInteger.make(MIN_THREAD_POOL_SIZE)));
  
  /**
   * Get the {@code maxConcurrentExportExecutions} property.
   * @see #maxConcurrentExportExecutions
   */
  @SuppressWarnings("all")
  public int getMaxConcurrentExportExecutions() { return getInt(maxConcurrentExportExecutions); }
  
  /**
   * Set the {@code maxConcurrentExportExecutions} property.
   * @see #maxConcurrentExportExecutions
   */
  @SuppressWarnings("all")
  public void setMaxConcurrentExportExecutions(int v) { setInt(maxConcurrentExportExecutions, v, null); }
  
  //------------------------------------------------------------------------
  
  /** Slot for the {@code retryTrigger} property. */
  @SuppressWarnings("all")
  public static final Property retryTrigger = newProperty(0, new BTimeTrigger(BIntervalTriggerMode.make(BRelTime.makeMinutes(15))), null);
  
  /**
   * Get the {@code retryTrigger} property.
   * @see #retryTrigger
   */
  @SuppressWarnings("all")
  public BTimeTrigger getRetryTrigger() { return (BTimeTrigger)get(retryTrigger); }
  
  /**
   * Set the {@code retryTrigger} property.
   * @see #retryTrigger
   */
  @SuppressWarnings("all")
  public void setRetryTrigger(BTimeTrigger v) { set(retryTrigger, v, null); }
  
  //------------------------------------------------------------------------
  
  /** Slot for the {@code autoExport} property. */
  @SuppressWarnings("all")
  public static final Property autoExport = newProperty(0, new BCloudHistoryAutoExportConfig(), null);
  
  /**
   * Get the {@code autoExport} property.
   * @see #autoExport
   */
  @SuppressWarnings("all")
  public BCloudHistoryAutoExportConfig getAutoExport() { return (BCloudHistoryAutoExportConfig)get(autoExport); }
  
  /**
   * Set the {@code autoExport} property.
   * @see #autoExport
   */
  @SuppressWarnings("all")
  public void setAutoExport(BCloudHistoryAutoExportConfig v) { set(autoExport, v, null); }
  
  //------------------------------------------------------------------------
  
  /** Slot for the {@code executeAll} action. */
  @SuppressWarnings("all")
  public static final Action executeAll = newAction(0, null);
  
  /** Invoke the {@code executeAll} action. */
  @SuppressWarnings("all")
  public void executeAll() { invoke(executeAll, null, null); }
  
  //------------------------------------------------------------------------
  
  /** Slot for the {@code retryFailedExports} action. */
  @SuppressWarnings("all")
  public static final Action retryFailedExports = newAction(0, null);
  
  /** Invoke the {@code retryFailedExports} action. */
  @SuppressWarnings("all")
  public void retryFailedExports() { invoke(retryFailedExports, null, null); }
  
  //------------------------------------------------------------------------
  
  @Override
  @SuppressWarnings("all")
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudHistoryExportConfigContainer.class);

  /* ------------ END BAJA AUTO GENERATED CODE -------------- */
//@formatter:on
      
  public boolean isParentLegal(BComponent parent) { return parent instanceof BHistoriesChannel; }
  public boolean isChildLegal(BComponent child) { return child instanceof BCloudHistoryExportConfig; }

  /*- Methods ---------------------------------------------------------------------------------------------------*/

  /** Started is a convenient point to connect the retry link. */
  @Override
  public void started() throws Exception
  {
    super.started();
    BTimeTrigger t = getRetryTrigger();
    // The link is added on every start and removed in stopped. A persisted one is replaced here.
    Property oldRetryLink = getProperty("retryLink");
    if (oldRetryLink != null) {
      remove(oldRetryLink);
    }
    linkTo("retryLink", t, BTimeTrigger.fireTrigger, retryFailedExports );
    
    int maxPoolSize = getMaxConcurrentExportExecutions();
    // The MIN facet does not stop a lower stored value, so the pool size is clamped here too.
    if (maxPoolSize < MIN_THREAD_POOL_SIZE) {
      maxPoolSize = MIN_THREAD_POOL_SIZE;
    }

    // The queue and worker are created once and reused across stop/start cycles.
    if (asyncWorkQueue == null) {
      asyncWorkQueue = new CoalesceQueue(QUEUE_SIZE);
    }
    if (worker == null) {
      worker = new ThreadPoolWorker(asyncWorkQueue);
    }
    // The thread limit is applied only when starting an idle worker. Later edits arrive through
    // changed().
    if (!worker.isRunning()) {
      worker.setMaxThreads(maxPoolSize);
      worker.start("CloudHistoryExportWorker");
    }
  }
  
  @Override
  public void stopped() throws Exception
  {
    super.stopped();
    // remove link
    Property retryLink = getProperty("retryLink");
    if (retryLink != null) {
      // Removes the link so the next started() can add it again.
      remove(retryLink);
    }
    if (worker != null && worker.isRunning()) {
      try {
        // A stop failure is logged, not rethrown, so stopping the component still completes.
        worker.stop();
      } catch (Exception lex) {
        LOGGER.log(Level.SEVERE, lex, () -> "Unable to stop the Cloud History Export ThreadPoolWorker");
      }
    }
  }
  
  /** Applies a changed maxConcurrentExportExecutions to the worker thread pool */
  @Override
  public void changed(Property property, Context cx)
  {
    // Resizes the live pool with the same clamp as started(). While stopped, it waits for the next
    // start.
    if ( isRunning() && this.maxConcurrentExportExecutions.equals( property ) &&
         worker != null )
    {
      int maxPoolSize = getMaxConcurrentExportExecutions();
      if (maxPoolSize < MIN_THREAD_POOL_SIZE) {
        maxPoolSize = MIN_THREAD_POOL_SIZE;
      }
      worker.setMaxThreads( maxPoolSize );
    }
    
    super.changed(property, cx);
  }

  /** Executes all enabled export configs */
  public void doExecuteAll()
  {
    if (!isRunning()) {
      return;
    }
    
    for(BCloudHistoryExportConfig config : (BCloudHistoryExportConfig[])getChildren(BCloudHistoryExportConfig.class)) {
      // Disabled configs are skipped here. doExecute itself does not check enabled.
      if(config.getEnabled()) {
        config.execute();
      }
    }
  }

  public void doRetryFailedExports()
  {
    if (!isRunning()) {
      return;
    }
    for(BCloudHistoryExportConfig config : (BCloudHistoryExportConfig[])getChildren(BCloudHistoryExportConfig.class)) {
      // Retries only faulted configs that are still operational, so disabled ones stay untouched.
      if(!config.isUnoperational() && config.isFault()) {
        config.execute();
      }
    }
  }
  
  public void spy(SpyWriter out) throws Exception
  {
    // The worker's spy output appears only while running.
    if (isRunning() && worker != null) {
      worker.spy(out);
    }
    super.spy(out);
  }
  
  /*- Fields ---------------------------------------------------------------------------------------------------*/

  static final Logger LOGGER = Logger.getLogger("cloudLink.channel.history");

  private static final int DEFAULT_QUEUE_SIZE = 500;
  private static final int QUEUE_SIZE;

  static
  {
    // sanity check
    int size = Integer
        .getInteger("cloudLink.historyExport.workerQueueSize", DEFAULT_QUEUE_SIZE).intValue();
    if (size < 1) {
      size = DEFAULT_QUEUE_SIZE;
    }
    QUEUE_SIZE = size;
  }

  // Package-private so child configs can enqueue their execute invocations in postExecute.
  Queue asyncWorkQueue;
  private ThreadPoolWorker worker;
  
}
