package com.tridium.cloudLink.objectIdentity;

import com.tridium.clUtils.DiscoveryUtils;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.sys.station.Station;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.control.trigger.BManualTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.util.BAbstractDescriptor;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.history.BHistoryId;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraTopic;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Lexicon;

/**
 * BCloudIdManager - Builds the objectIdentityIds for cloudLink
 *
 */
@NiagaraType
@NiagaraTopic(name = "newCloudIdsAssigned")
@NiagaraProperty(
  name = "executionTime",
  type = "BTimeTrigger",
  defaultValue = "new BTimeTrigger(BManualTriggerMode.make())",
  override = true
)
@NiagaraProperty(
  name = "historyIds",
  type = "BVector",
  defaultValue = "new BVector()",
  flags = Flags.HIDDEN | Flags.READONLY
)
public class BCloudIdManager
  extends BAbstractDescriptor
{
  //////////////////////////////////////////////////////////////////////////
  // Property "executionTime"
  //////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code executionTime} property.
   */
  public static final Property executionTime = newProperty(0, new BTimeTrigger(BManualTriggerMode.make()), null);

  //////////////////////////////////////////////////////////////////////////
  // Property "historyIds"
  //////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code historyIds} property.
   * @see #getHistoryIds
   * @see #setHistoryIds
   */
  public static final Property historyIds = newProperty(Flags.HIDDEN | Flags.READONLY, new BVector(), null);

  /**
   * Get the {@code historyIds} property.
   * @see #historyIds
   */
  public BVector getHistoryIds() { return (BVector)get(historyIds); }

  /**
   * Set the {@code historyIds} property.
   * @see #historyIds
   */
  public void setHistoryIds(BVector v) { set(historyIds, v, null); }

  ////////////////////////////////////////////////////////////////
  // Topic "newCloudIdsAssigned"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code newCloudIdsAssigned} topic.
   * @see #fireNewCloudIdsAssigned
   */
  public static final Topic newCloudIdsAssigned = newTopic(0, null);

  /**
   * Fire an event for the {@code newCloudIdsAssigned} topic.
   * @see #newCloudIdsAssigned
   */
  public void fireNewCloudIdsAssigned(BValue event) { fire(newCloudIdsAssigned, event, null); }

  //////////////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BCloudIdManager.class);

  //////////////////////////////////////////////////////////////////////////
  // BComponent
  //////////////////////////////////////////////////////////////////////////
  
  @Override
  public final Object fw(int x, Object a, Object b, Object c, Object d) {
    // Hooks start and stop, then still delegates to super so normal framework handling runs.
    switch(x) {
      case 11: // framework started
        fwStarted();
        break;
      case 12: // framework stopped
        fwStopped();
        break;
    }
    return super.fw(x, a, b, c, d);
  }
  
  /** Create the worker thread unless the parent connection service is in fatal fault. */
  protected void fwStarted()
  {
    // The cast relies on isParentLegal allowing only BCloudConnectionService. With no parent or a
    // fatal fault, worker stays null.
    BCloudConnectionService ccs = (BCloudConnectionService) getParent();
    if (ccs != null && !ccs.isFatalFault())
    {
      // One thread, so execute runs happen one at a time in the order they were posted, at minimum
      // priority.
      worker = Executors.newSingleThreadScheduledExecutor(
        new ThreadFactory()
        {
          @Override
          public Thread newThread(Runnable r)
          {
            Thread t = new Thread(r);
            t.setName("cloudLink.cloudIdManager");
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
          }
        }
      );
    }

  }
  
  protected void fwStopped()
  {
    if (worker != null)
    {
      // Interrupts a running execute and drops queued ones. worker is cleared, and the next
      // start creates a new executor.
      worker.shutdownNow();
      worker = null;
    }
  }
  
  public BIcon getIcon()
  {
    return BIcon.make(lex.getText("CloudIdManager.icon"));
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Action
  //////////////////////////////////////////////////////////////////////////
  
  /**
   * Post to execute action to our worker thread
   */
  @Override
  public IFuture postExecute(Action action, BValue argument, Context cx)
  {
    // The execute action runs on the worker thread instead of the normal post path, and the caller
    // gets no future. Other actions use post.
    if (execute.equals(action))
    {
      if (worker == null)
      {
        setState(BDescriptorState.idle);
        return null;
      }
      worker.execute(this::doExecute);
      return null;
    }
    return post(action, argument, cx);
  }
  
  /**
   * This object can only be a child of <i>CloudConnectionService</i>
   @param parent Proposed parent.
   @return true if <i>CloudConnectionService</i>.
   */
  public final boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BCloudConnectionService;
  }
  
  /**
   * Perform execute, assumes we're on the worker thread
   */
  public void doExecute()
  {
    // A stop can leave an execute still queued; report idle instead of running it.
    if (!isRunning()) // execute could be still in queue if we are stopping/stopped
    {
      setState(BDescriptorState.idle);
      return;
    }

    executeInProgress();
    // Reset per run so only ids created during this run trigger a save, the topic and the
    // beginNewIds callbacks.
    newCloudIds = false;
    try
    {
      for (BAbstractIdentityWorker idWorker: getChildren(BAbstractIdentityWorker.class))
      {
        idWorker.execute();
      }
    }
    catch (Exception ex)
    {
      log.log(Level.INFO, "Error adding cloudIds: " + ex.getMessage(), log.isLoggable(Level.FINE)? ex : null);
      // Ids registered before the failure are still saved, then the failure is recorded and the
      // exception rethrown.
      checkNewIds();
      executeFail(ex);
      throw ex;
    }
    checkNewIds();
    executeOk();
  }
  
  public void updateStatus()
  {
    // Start from the current bits so status bits other than DISABLED and FAULT are kept.
    int newStatus = getStatus().getBits();
    BComplex parent = getParent();
    BCloudConnectionService ccs = null;
    if (parent instanceof BCloudConnectionService)
    {
      ccs = (BCloudConnectionService) parent;
    }
    
    // Disabled if this component is disabled or the parent service is. A parent that is not the
    // service counts as enabled.
    if (getEnabled() && (ccs == null || !ccs.getStatus().isDisabled()))
    {
      newStatus &= ~BStatus.DISABLED;
    }
    else
    {
      newStatus |= BStatus.DISABLED;
    }
    
    // Fault only while the last failure is newer than the last success. A null failure time never
    // faults.
    if (!getLastFailure().isNull() && getLastFailure().isAfter(getLastSuccess()))
    {
      newStatus |= BStatus.FAULT;
    }
    else
    {
      newStatus &= ~BStatus.FAULT;
    }
    
    // Skip setting an unchanged status to avoid a needless property change.
    if (newStatus == getStatus().getBits())
    {
      return;
    }
    setStatus(BStatus.make(newStatus));
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Implementation
  //////////////////////////////////////////////////////////////////////////

  /**
   * Subscribe to notifications of Begin and end of object identity message content.
   */
  public void registerCallbacks(IIdentityManagementCallbacks callback)
  {
    // The copy-on-write list lets registration happen while workerNewCloudIdCreated iterates.
    // Registering the same callback twice makes it run twice.
    iIdentityManagementCallbacks.add(callback);
  }

  /**
   * Get the cloud-assigned uuid for a given history
   @param historyId {bDeviceName/bHistoryName}
   @return cloudId or empty optional if none assigned.
   */
  public Optional<String> getHistoryCloudId(String historyId)
  {
    return getHistoryCloudId(BHistoryId.make(historyId));
  }

  /**
   * Get the cloud-assigned uuid for a given history
   @param historyId {bDeviceName/bHistoryName}
   @return cloudId or empty optional if none assigned.
   */
  public Optional<String> getHistoryCloudId(BHistoryId historyId)
  {
    // escape so we're always working with escaped history ids.

    BVector devices = getHistoryIds();
    // Names are escaped to match the slot names written by getDeviceHistories and registerHistory.
    // A missing device, or a device value that is not a BVector, gives empty.
    BValue deviceValue = devices.get(SlotPath.escape(historyId.getDeviceName()));
    if (!(deviceValue instanceof BVector))
    {
      return Optional.empty();
    }
    BValue cloudId = ((BComplex) deviceValue).get(SlotPath.escape(historyId.getHistoryName()));
    // The stored value is a BString, so toString() yields the cloud id.
    return cloudId != null ? Optional.of(cloudId.toString()) : Optional.empty();
  }

  /**
   * Register a history for use in our cloudId translation
   @param historyId {bDeviceName/bHistoryName}
   @param cloudId uuid to be used for this history. May be simply a name rather than an actual uuid.
   @return true if this is a new registration (object id did not previously exist).
   */
  boolean registerHistory(BHistoryId historyId, String cloudId)
  {
    // escape so we're always working with escaped history names.

    BVector histories = getDeviceHistories(historyId);

    // Escaped so lookups and additions use the same slot name as getHistoryCloudId.
    final String historyName = SlotPath.escape(historyId.getHistoryName());
    // A history that already exists keeps its current cloudId and returns false, even if a
    // different one is passed. A new entry uses the given cloudId, or DiscoveryUtils.makeCloudId()
    // when it is null, and is added read-only.
    if (histories.get(historyName) == null)
    {
      // If there's no identity assigned to the object, mark a new one created.
      workerNewCloudIdCreated();

      // The object isn't in our list, add it
      histories.add(historyName,
                       BString.make(cloudId != null ? cloudId : DiscoveryUtils.makeCloudId()),
                       Flags.READONLY);
      return true;
    }
    else
    {
      // The object already exists
      return false;
    }
  }

  /**
   * Assign the given cloud identity to the history.
   @param historyId bDeviceName/bHistoryName
   @param historyCloudId new cloudId to assign.
   */
  void setHistoryCloudId(String historyId, String historyCloudId)
  {
    // The string is parsed as "device/history", the same as in getHistoryCloudId(String).
    BHistoryId id = BHistoryId.make(historyId);
    BVector histories = getDeviceHistories(id);

    final String historyName = SlotPath.escape(id.getHistoryName());
    // Either way the entry ends up holding historyCloudId. No new-id flag is set, so no save
    // follows.
    if (histories.get(historyName) != null)
    {
      // The object exists, replace its cloudId.
      histories.set(historyName, BString.make(historyCloudId));
    }
    else
    {
      // Register new object.
      histories.add(historyName, BString.make(historyCloudId), Flags.READONLY);
    }
  }

  /**
   * Called when a new cloudId was created. Sets a flag and, on the first new id,
   * notifies registered callbacks that new ids begin.
   */
  void workerNewCloudIdCreated()
  {
    // The flag stays set until the next doExecute starts or a save succeeds, so beginNewIds fires
    // once per run.
    if (!newCloudIds)
    {
      newCloudIds = true;
      for (IIdentityManagementCallbacks callback: iIdentityManagementCallbacks)
      {
        callback.beginNewIds();
      }
    }
  }

  //////////////////////////////////////////////////////////////////////////
  // Implementation
  //////////////////////////////////////////////////////////////////////////

  private BVector getDeviceHistories(BHistoryId id)
  {
    // Creates the device vector if needed, so lookups through this method always modify
    // historyIds.
    BVector devices = getHistoryIds();
    String deviceName = SlotPath.escape(id.getDeviceName());
    BValue deviceValue = devices.get(deviceName);
    if (deviceValue == null)
    {
      // The device vector is created on first use, so this lookup never returns null.
      deviceValue = new BVector();
      devices.add(deviceName, deviceValue);
    }
    else if (!(deviceValue instanceof BVector))
    {
      // A non-vector value under the device name is replaced, and its content is discarded.
      deviceValue = new BVector();
      devices.set(deviceName, deviceValue);
    }
    return (BVector) deviceValue;
  }

  private void checkNewIds()
  {
    if (newCloudIds)
    {
      try
      {
        // Persists the new ids at once. The flag is cleared only if the save succeeds.
        Station.saveSync();
        newCloudIds = false;
      }
      catch (Exception ex)
      {
        log.log(Level.WARNING, "error saving station after adding cloudIds", log.isLoggable(Level.FINE) ? ex : null);
      }
      // Fires even when the save failed, because the ids already exist in memory.
      fireNewCloudIdsAssigned(BBoolean.DEFAULT);
    }
  }

  
  private final List<IIdentityManagementCallbacks> iIdentityManagementCallbacks = new CopyOnWriteArrayList<>();
  private ScheduledExecutorService worker;
  private boolean newCloudIds;

  private static final Logger log = Logger.getLogger("cloudLink.identity.management");
  private static final Lexicon lex = Lexicon.make("cloudLink");
}
