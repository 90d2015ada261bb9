package com.tridium.cloudLink.objectIdentity;

import java.util.logging.Logger;

import javax.baja.history.BHistoryId;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAbstractIdentityWorker - Base class for object identity message generators.
 *
 */
@NiagaraType
public abstract class BAbstractIdentityWorker
  extends BComponent
{
  //////////////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BAbstractIdentityWorker.class);

  //////////////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////////////

  protected BCloudIdManager manager;

  //////////////////////////////////////////////////////////////////////////
  // Component
  //////////////////////////////////////////////////////////////////////////

  @Override
  public void started()
    throws Exception
  {
    super.started();
    // Set only when started, so manager is null before that and the helpers below would fail. The
    // cast holds because isParentLegal admits only BCloudIdManager.
    manager = (BCloudIdManager) getParent();
  }

  /**
   * This object can only be a child of <i>BCloudIdManager</i>
   @param parent Proposed parent.
   @return true if <i>BCloudIdManager</i>.
   */
  @Override
  public final boolean isParentLegal(BComponent parent)
  {
    // Final so subclasses cannot widen the parent type that the cast in started() relies on.
    return parent instanceof BCloudIdManager;
  }

  //////////////////////////////////////////////////////////////////////////
  // Runtime
  //////////////////////////////////////////////////////////////////////////

  public abstract void execute();

  //////////////////////////////////////////////////////////////////////////
  // Implementation
  //////////////////////////////////////////////////////////////////////////

  protected void newCloudId()
  {
    // Only the first call in a manager run notifies callbacks; later calls leave the flag as it
    // is.
    manager.workerNewCloudIdCreated();
  }

  /**
   * Register a history for use in our cloudId translation
   @param historyId {bDeviceName/bHistoryName}
   @param cloudId uuid to be used for this history. May be simply a name rather than an actual uuid.
   @return true if this is a new registration (object id did not previously exist).
   */
  protected boolean registerHistory(String historyId, String cloudId)
  {
    // BHistoryId.make parses the "device/history" string form.
    return manager.registerHistory(BHistoryId.make(historyId), cloudId);
  }

  /**
   * Register a history for use in our cloudId translation
   @param historyId bDeviceName/bHistoryName
   @param cloudId uuid to be used for this history. May be simply a name rather than an actual uuid.
   @return true if this is a new registration (object id did not previously exist).
   */
  protected boolean registerHistory(BHistoryId historyId, String cloudId)
  {
    return manager.registerHistory(historyId, cloudId);
  }

  /**
   * Assign the given cloud identity to the history.
   @param historyId bDeviceName/bHistoryName
   @param historyCloudId new cloudId to assign.
   */
  protected void setHistoryCloudId(String historyId, String historyCloudId)
  {
    // Unlike registerHistory, this overwrites an existing id and does not flag a new id, so this
    // call alone triggers no station save.
    manager.setHistoryCloudId(historyId, historyCloudId);
  }

  protected static final Logger log = Logger.getLogger("cloudLink.identity.management");
}
