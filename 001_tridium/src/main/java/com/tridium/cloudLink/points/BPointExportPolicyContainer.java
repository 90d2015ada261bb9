package com.tridium.cloudLink.points;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.channel.BPointsChannel;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.Lexicon;
import javax.baja.util.Queue;
import javax.baja.util.ThreadPoolWorker;

/**
 * The points export container is the parent to all the point export policies that are used to define which points get exported with which execution
 * mode and frequency, when and how to group these points, and how to execute them on a scheduled basis. This container defines the required default 
 * 'All points group' policy, and the required default COV export policy.
 *
 */
@NiagaraType
@NiagaraProperties(
{
  // The default policy selects every point under the station root except points carrying the
  // excluded tag.
  @NiagaraProperty(
    name = "defaultExportPolicy",
    type = "BPointExportPolicy",
    defaultValue = "BPointExportPolicy.make(\"station:|slot:/|neql:n:point and not \" + EXCLUDED_TAG_ID.getQName())",
    flags = 256
  ),
  @NiagaraProperty(
    name = "covExportPolicy",
    type = "BPointCovExportPolicy",
    defaultValue = "new BPointCovExportPolicy()",
    flags = 256
  ),
  @NiagaraProperty(
    name = "maxConcurrentExportExecutions",
    type = "int",
    defaultValue = "10",
    facets = {
      @Facet(
        name = "BFacets.MIN",
        value = "MIN_THREAD_POOL_SIZE"
      )
    }
  )
})
@NiagaraActions(
{
  @NiagaraAction(
    name = "executeAll",
    flags = 256
  ),
  @NiagaraAction(
    name = "retryFailedExports",
    flags = 256
  ),
  @NiagaraAction(
    name = "addPolicy"
  )
})
public class BPointExportPolicyContainer 
  extends BComponent
{
  // ThreadPoolWorker size limit
  private static final int MIN_THREAD_POOL_SIZE = 1;

////////////////////////////////////////////////////////////////
// Property - defaultExportPolicy
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>defaultExportPolicy</code> property.
   * Defines an 'All points' export policy that always exists.
   * @see #getDefaultExportPolicy
   * @see #setDefaultExportPolicy
   */
  public static final Property defaultExportPolicy = newProperty(256, BPointExportPolicy.make("station:|slot:/|neql:n:point and not " + CloudLinkConstants.EXCLUDED.getQName()), null);
  
  /**
   * Get the <code>defaultExportPolicy</code> property.
   * Defines an 'All points' export policy that always exists.
   * @see #defaultExportPolicy
   */
  public BPointExportPolicy getDefaultExportPolicy() { return (BPointExportPolicy)get(defaultExportPolicy); }
  
  /**
   * Set the <code>defaultExportPolicy</code> property.
   * Defines an 'All points' export policy that always exists.
   * @see #defaultExportPolicy
   */
  public void setDefaultExportPolicy(BPointExportPolicy v) { set(defaultExportPolicy, v, null); }

////////////////////////////////////////////////////////////////
// Property - covExportPolicy
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>covExportPolicy</code> property.
   * Defines a BPointCovExportPolicy that always exists.
   * @see #getCovExportPolicy
   * @see #setCovExportPolicy
   */
  public static final Property covExportPolicy = newProperty(256, new BPointCovExportPolicy(), null);
  
  /**
   * Get the <code>covExportPolicy</code> property.
   * Defines a BPointCovExportPolicy that always exists.
   * @see #covExportPolicy
   */
  public BPointCovExportPolicy getCovExportPolicy() { return (BPointCovExportPolicy)get(covExportPolicy); }
  
  /**
   * Set the <code>covExportPolicy</code> property.
   * Defines a BPointCovExportPolicy that always exists.
   * @see #covExportPolicy
   */
  public void setCovExportPolicy(BPointCovExportPolicy v) { set(covExportPolicy, v, null); }

////////////////////////////////////////////////////////////////
// Property - maxConcurrentExportExecutions
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>maxConcurrentExportExecutions</code> property.
   * Defines the max number of concurrent export executions allowed at once.
   * @see #getMaxConcurrentExportExecutions
   * @see #setMaxConcurrentExportExecutions
   */
  public static final Property maxConcurrentExportExecutions = newProperty(0, 10, BFacets.make(BFacets.MIN, MIN_THREAD_POOL_SIZE));
  
  /**
   * Get the <code>maxConcurrentExportExecutions</code> property.
   * Defines the max number of concurrent export executions allowed at once.
   * @see #maxConcurrentExportExecutions
   */
  public int getMaxConcurrentExportExecutions() { return getInt(maxConcurrentExportExecutions); }
  
  /**
   * Set the <code>maxConcurrentExportExecutions</code> property.
   * Defines the max number of concurrent export executions allowed at once.
   * @see #maxConcurrentExportExecutions
   */
  public void setMaxConcurrentExportExecutions(int v) { setInt(maxConcurrentExportExecutions, v, null); }

////////////////////////////////////////////////////////////////
// Action - executeAll
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>executeAll</code> action.
   * Executes all the enabled point exports.
   * @see #executeAll()
   */
  public static final Action executeAll = newAction(256, null);
  
  /**
   * Invoke the <code>executeAll</code> action.
   * Executes all the enabled point exports.
   * @see #executeAll
   */
  public void executeAll() { invoke(executeAll, null, null); }

////////////////////////////////////////////////////////////////
// Action - retryFailedExports
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>retryFailedExports</code> action.
   * Checks all the point exports for failures and retries them.
   * @see #retryFailedExports()
   */
  public static final Action retryFailedExports = newAction(256, null);
  
  /**
   * Invoke the <code>retryFailedExports</code> action.
   * Checks all the point exports for failures and retries them.
   * @see #retryFailedExports
   */
  public void retryFailedExports() { invoke(retryFailedExports, null, null); }

////////////////////////////////////////////////////////////////
// Action - addPolicy
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>addPolicy</code> action.
   * @see #addPolicy()
   */
  public static final Action addPolicy = newAction(0, null);
  
  /**
   * Invoke the <code>addPolicy</code> action.
   * @see #addPolicy
   */
  public void addPolicy() { invoke(addPolicy, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  
  /**
   * Returns the type of the object
   */
  public static final Type TYPE = Sys.loadType(BPointExportPolicyContainer.class);

  // Only a points channel may hold this container, which is what getChannel's unchecked cast
  // relies on.
  @Override
  public boolean isParentLegal(BComponent parent)
  { 
    return parent instanceof BPointsChannel;
  }

  // Only export policies may be children, so getChildren(BPointExportPolicy.class) in the actions
  // sees every child.
  @Override
  public boolean isChildLegal(BComponent child)
  { 
    return child instanceof BPointExportPolicy; 
  }

  // Limits each start to one worker and one queue. The stored thread count can be below the facet
  // minimum, so it is clamped: for example, 0 becomes 1.
  @Override
  public void started()
    throws Exception
  {
    super.started();
    
    int maxPoolSize = getMaxConcurrentExportExecutions();
    
    if (maxPoolSize < MIN_THREAD_POOL_SIZE)
    {
      maxPoolSize = MIN_THREAD_POOL_SIZE;
    }
    
    // The queue and worker are created only once. Later stop/start cycles reuse the same
    // instances, so queued work and the queue's capacity carry over.
    if (asyncWorkQueue == null)
    {
      asyncWorkQueue = new CoalesceQueue(QUEUE_SIZE);
    }
    
    if (worker == null)
    {
      worker = new ThreadPoolWorker(asyncWorkQueue);
    }
    
    // This guard stops a repeated started() from starting a worker that is already running. Max
    // threads must be set before start so the pool begins at the configured size.
    if (!worker.isRunning())
    {
      worker.setMaxThreads(maxPoolSize);
      worker.start("CloudHistoryExportWorker");
    }
  }
  
  @Override
  public void stopped()
    throws Exception
  {
    super.stopped();
    
    // Removes a dynamic "retryLink" slot, if one exists, so it is absent once the container stops.
    Property retryLink = this.getProperty("retryLink");
    if(retryLink!=null)this.remove(retryLink);

    // A failure to stop is logged rather than rethrown, so stopped() still returns normally.
    if (worker != null && worker.isRunning())
    {
      try
      {
        worker.stop();
      }
      catch(Exception e)
      {
        LOGGER.log(Level.SEVERE, e, () -> "Unable to stop the Cloud History Export ThreadPoolWorker");
      }
    }
  }
  
  @Override
  public void changed(Property property, Context context)
  {
    // Applies a changed thread limit to the live worker, using the same clamp as started(). While
    // the container is stopped the change is ignored here, and started() reads the current value.
    if (isRunning() && maxConcurrentExportExecutions.equals(property) && worker != null)
    {
      int maxPoolSize = getMaxConcurrentExportExecutions();
      
      if (maxPoolSize < MIN_THREAD_POOL_SIZE)
      {
        maxPoolSize = MIN_THREAD_POOL_SIZE;
      }
      
      worker.setMaxThreads(maxPoolSize);
    }
    
    super.changed(property, context);
  }
  
  
  // Runs every enabled policy child in child order and skips disabled ones. It does nothing while
  // the container is not running.
  public void doExecuteAll()
  {
    if (!isRunning())
    {
      return;
    }
    
    BPointExportPolicy[] configs = (BPointExportPolicy[])getChildren(BPointExportPolicy.class);
    
    for (BPointExportPolicy config : configs)
    {
      if (config.getEnabled())
      {
        config.execute();
      }
    }
  }
  
  // Re-runs only policies that are in fault and not unoperational. Healthy and unoperational
  // policies are left alone.
  public void doRetryFailedExports()
  {
    if (!isRunning())
    {
      return;
    }
    
    BPointExportPolicy[] configs = (BPointExportPolicy[])getChildren(BPointExportPolicy.class);
    
    for (BPointExportPolicy config : configs)
    {
      if (!config.isUnoperational() && config.isFault())
      {
        config.execute();
      }
    }
  }
  
  public final BPointsChannel getChannel()
  { 
    return (BPointsChannel)getParent(); 
  }
  
  // The trailing '?' makes the framework choose a unique slot name from the lexicon text, so
  // repeated adds do not collide.
  public void doAddPolicy()
  { 
    add(LEX.getText("points.export.name") + '?', BPointExportPolicy.make());
  }

  @Override
  public void spy(SpyWriter out) throws Exception
  {
    // Worker details are written only while the container runs and a worker exists.
    if (isRunning() && worker != null)
    {
      worker.spy(out);
    }
    
    super.spy(out);
  }
  
  static final Logger LOGGER = Logger.getLogger("cloudLink.channel.point");
  private static final int DEFAULT_QUEUE_SIZE = 500;
  private static final int QUEUE_SIZE;
  
  static  
  {
    // queue size may be overridden by a system property; invalid values fall back to the default
    int size = Integer.getInteger("cloudLink.historyExport.workerQueueSize", DEFAULT_QUEUE_SIZE);
    
    // Zero and negative sizes are replaced as well: for example, 0 or -5 becomes 500.
    if (size < 1)
    {
      size = DEFAULT_QUEUE_SIZE;
    }
    
    QUEUE_SIZE = size;
  }
  
  // Package-private so other classes in this package can reach the queue that feeds the worker.
  Queue asyncWorkQueue;
  
  private ThreadPoolWorker worker;
  private static final Lexicon LEX = Lexicon.make(BPointExportPolicyContainer.class);
}
