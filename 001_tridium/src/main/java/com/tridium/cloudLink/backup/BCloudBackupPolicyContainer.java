package com.tridium.cloudLink.backup;

import com.tridium.cloudLink.channel.BBackupChannel;

import javax.baja.control.trigger.BIntervalTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Configures policies that govern when and how backup activity runs.
 * It holds a default {@link BCloudBackupPolicy} as a child, and may hold further
 * backup policies.
 * <p>
 * The {@link #retryTrigger} property allows periodically retrying failed backups.  By default
 * this is set to run every 15 minutes.
 */
@NiagaraType
@NiagaraProperty(
  name = "defaultBackupPolicy",
  type = "BCloudBackupPolicy",
  defaultValue = "new BCloudBackupPolicy()",
  flags = 256
)
@NiagaraProperty(
  name = "retryTrigger",
  type = "BTimeTrigger",
  defaultValue = "new BTimeTrigger(BIntervalTriggerMode.make(BRelTime.makeMinutes(15)))"
)
@NiagaraAction(
  name = "retryFailedBackups"
)
public class BCloudBackupPolicyContainer
  extends BComponent
{
  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////

  /**
   * The default backup policy.  The child behaviors and properties of the
   * default backup policy determine how backups operate.
   */
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  public static final Property defaultBackupPolicy = newProperty(256, new BCloudBackupPolicy(), null);

  /**
   * Get the {@code defaultBackupPolicy} property.
   * The default backup policy.  The child behaviors and properties of the
   * default backup policy determine how backups operate.
   * @see #defaultBackupPolicy
   */
  public BCloudBackupPolicy getDefaultBackupPolicy() { return (BCloudBackupPolicy)get(defaultBackupPolicy); }

  /**
   * Set the {@code defaultBackupPolicy} property.
   * The default backup policy.  The child behaviors and properties of the
   * default backup policy determine how backups operate.
   * @see #defaultBackupPolicy
   */
  public void setDefaultBackupPolicy(BCloudBackupPolicy v) { set(defaultBackupPolicy, v, null); }
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Periodic trigger that retries any failed backups at this
   * interval.
   */
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  public static final Property retryTrigger = newProperty(0, new BTimeTrigger(BIntervalTriggerMode.make(BRelTime.makeMinutes(15))), null);

  /**
   * Get the {@code retryTrigger} property.
   * Periodic trigger that retries any failed backups at this
   * interval.
   * @see #retryTrigger
   */
  public BTimeTrigger getRetryTrigger() { return (BTimeTrigger)get(retryTrigger); }

  /**
   * Set the {@code retryTrigger} property.
   * Periodic trigger that retries any failed backups at this
   * interval.
   * @see #retryTrigger
   */
  public void setRetryTrigger(BTimeTrigger v) { set(retryTrigger, v, null); }
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ////////////////////////////////////////////////////////////////
  // Actions
  ////////////////////////////////////////////////////////////////

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  public static final Action retryFailedBackups = newAction(0, null);

  /**
   * Iterate over all the backup policies and run any that have failed.
   *
   */
  public void retryFailedBackups() { invoke(retryFailedBackups, null, null); }
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudBackupPolicyContainer.class);
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ////////////////////////////////////////////////////////////////
  // Constructor / Lifecycle
  ////////////////////////////////////////////////////////////////

  /**
   * This container only lives under backup channels.
   */
  public boolean isParentLegal(BComponent parent)
  {
    // Policies locate their channel by walking ancestors, so the container must sit under a backup
    // channel for backups to run.
    return parent instanceof BBackupChannel;
  }

  /**
   * Allow for any number of backup policies as children.
   */
  public boolean isChildLegal(BComponent child)
  {
    // Only backup policies may be added here, which keeps the typed lookup in doRetryFailedBackups
    // complete.
    return child instanceof BCloudBackupPolicy;
  }

  /**
   * Initialize the retry link to the time trigger on start.
   */
  @Override
  public void started()
    throws Exception
  {
    super.started();
    BTimeTrigger t = getRetryTrigger();
    // The link is created at start unless a saved one exists. stopped() removes it so the next
    // start can create it again.
    if (getProperty("retryLink") == null)
    {
      linkTo("retryLink", t, BTimeTrigger.fireTrigger, retryFailedBackups);
    }
  }

  /**
   * On stop, remove any link between the time trigger and the action.
   */
  @Override
  public void stopped()
    throws Exception
  {
    super.stopped();
    // Null when started() never created the link.
    Property retryLink = getProperty("retryLink");
    if (retryLink != null)
    {
      remove(retryLink);
    }
  }

  /**
   * Do all failed backups.  This is called periodically by {@link #retryTrigger}, or
   * when the action is invoked.
   */
  public void doRetryFailedBackups()
  {
    // Trigger firings are ignored while the container is not running.
    if (!isRunning())
    {
      return;
    }
    // Only direct children are scanned, and that includes the default policy. Fault comes from
    // updateStatus, meaning the last failure is newer than the last success.
    BCloudBackupPolicy[] configs = (BCloudBackupPolicy[])getChildren(BCloudBackupPolicy.class);
    for (BCloudBackupPolicy config : configs)
    {
      if (!config.isUnoperational() && config.isFault())
      {
        // Each execute goes through postExecute's shared flag. Once one retry has started a job,
        // the rest in this pass are refused and are tried again on the next trigger.
        config.execute();
      }
    }
  }
}
