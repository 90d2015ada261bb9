/*
 * Backs up the station to the cloud by streaming an encrypted backup zip into the connection
 * service's file uploader. On start it checks that the local platform daemon is reachable; if not,
 * it faults the channel and leaves backupService unset, otherwise it creates the backup service
 * that backup uses. backup validates the job and channel, saves the station, sets file and folder
 * exclusions, and hands the uploader a request whose data callback zips the station through a
 * passphrase-based encrypting stream keyed by the platform system password. The returned future
 * completes when the upload finishes or fails. Status changes on the channel are pushed down to
 * each backup policy.
 */
package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.backup.BCloudBackupPolicy;
import com.tridium.cloudLink.backup.BCloudBackupPolicyContainer;
import com.tridium.cloudLink.backup.BackupJobState;
import com.tridium.cloudLink.file.FileUploadRequest;
import com.tridium.cloudLink.file.FileUploader;
import com.tridium.nre.platform.PlatformUtil;
import com.tridium.nre.security.SecretChars;
import com.tridium.nre.security.io.PBEEncryptingOutputStream;
import com.tridium.platform.daemon.LocalSessionUtil;
import com.tridium.sys.station.Station;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.baja.backup.BBackupService;
import javax.baja.job.BJob;
import javax.baja.naming.BOrdList;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties(
  {
    @NiagaraProperty(
      name = "channelType",
      type = "BString",
      flags = Flags.READONLY,
      defaultValue = "BString.make(CLOUD_LINK_CHANNEL_BACKUP)",
      override = true
    ),
    @NiagaraProperty(
      name = "policies",
      type = "BCloudBackupPolicyContainer",
      flags = 256,
      defaultValue = "new BCloudBackupPolicyContainer()"
    )
  }
)
public class BBackupChannel
  extends BAbstractClientChannel
{
  /*-
  class BBackupChannel
  {
    properties
    {
      channelType: BString
        flags { readonly }
        default { BString.make(CLOUD_LINK_CHANNEL_BACKUP) }
        override
      policies : BCloudBackupPolicyContainer
        default { new BCloudBackupPolicyContainer() }
    }
  }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.cloudLink.channel.BBackupChannel(3696780155)1.0$ @*/

  //region Property "channelType"

  /**
   * Slot for the {@code channelType} property.
   */
  public static final Property channelType = newProperty(Flags.READONLY, BString.make("Backup"), null);

  //endregion Property "channelType"

  //region Property "policies"

  /**
   * Slot for the {@code policies} property.
   * @see com.tridium.cloudLink.channel.BBackupChannel#getPolicies
   * @see com.tridium.cloudLink.channel.BBackupChannel#setPolicies
   */
  public static final Property policies = newProperty(256, new BCloudBackupPolicyContainer(), null);
  
  /**
   * Get the {@code policies} property.
   * @see com.tridium.cloudLink.channel.BBackupChannel#policies
   */
  public BCloudBackupPolicyContainer getPolicies() { return (BCloudBackupPolicyContainer)get(policies); }
  
  /**
   * Set the {@code policies} property.
   * @see com.tridium.cloudLink.channel.BBackupChannel#policies
   */
  public void setPolicies(BCloudBackupPolicyContainer v) { set(policies, v, null); }
  
  //endregion Property "policies"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBackupChannel.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  protected BBackupService backupService;

  @Override
  public void started()
  {
    // The daemon check runs privileged. On failure the status gains the fault bit, a cause is set,
    // and started returns before backupService is assigned.
    if (!AccessController.doPrivileged((PrivilegedAction<Boolean>)this::localDaemonIsAvailable))
    {
      setStatus(BStatus.makeFault(getStatus(), true));
      setFaultCause(lex.getText("backup.platform.unavailable"));
      return;
    }
    backupService = new BBackupService();
  }

  ////////////////////////////////////////////////////////////////
  // Service Access
  ////////////////////////////////////////////////////////////////

  public Type[] getServiceTypes()
  {
    return new Type[] { TYPE };
  }

  @Override
  public BIcon getIcon()
  {
    return BIcon.make(lex.getText("BackupChannel.icon"));
  }

  ////////////////////////////////////////////////////////////////
  // Policy container synchronization
  ////////////////////////////////////////////////////////////////

  @Override
  protected void propagateStatus()
  {
    // After the base propagation, each policy in every policies container child refreshes its own
    // status so it reflects the channel's state.
    super.propagateStatus();

    // For all policies, indicate the status of the backup channel
    BCloudBackupPolicyContainer[] containers = getChildren(BCloudBackupPolicyContainer.class);
    for (BCloudBackupPolicyContainer container : containers)
    {
      BCloudBackupPolicy[] backupPolicies = container.getChildren(BCloudBackupPolicy.class);
      for (BCloudBackupPolicy backupPolicy : backupPolicies)
      {
        backupPolicy.updateStatus();
      }
    }
  }

  ////////////////////////////////////////////////////////////////
  // Upload
  ////////////////////////////////////////////////////////////////

  public CompletableFuture<Void> backup(BJob job, String excludeFiles, BOrdList excludeFolders, String backupNote, Context cx)
  {
    // Errors reach the caller through the returned future, not as exceptions. A null job or a
    // non-operational channel completes it exceptionally before any work is done, and the
    // non-operational case also writes a lexicon message to the job log.
    CompletableFuture<Void> future = new CompletableFuture<>();
    if (job == null)
    {
      future.completeExceptionally(new IllegalArgumentException("backup: job can not be null"));
      return future;
    }

    if (!isOperational())
    {
      log.warning("backup channel is not operational.");
      job.log().message("cloudLink", "backup.job.notOperational");
      future.completeExceptionally(new Exception("backup channel not operational"));
      return future;
    }

    try
    {
      BackupJobState state = new BackupJobState(job, future, backupNote);
      Station.saveSync(job, 10);

      // Exclusions are set on the shared backupService instance right before the zip that uses
      // them is built.
      backupService.setExcludeFiles(excludeFiles);
      backupService.setExcludeDirectories(excludeFolders);
      
      // The consumer runs when the uploader supplies its output stream. It fetches the system
      // password under privileges, and the try-with-resources closes the SecretChars once
      // encryption is done.
      Consumer<OutputStream> fileData = (out) -> {
        try (SecretChars passphrase = AccessController.doPrivileged(
          (PrivilegedExceptionAction<SecretChars>)() -> PlatformUtil.getPlatformProvider().getSystemPassword()))
        {
          // The anonymous wrapper sends array writes straight to out; FilterOutputStream would
          // otherwise write them one byte at a time. Its close only flushes, so closing the
          // encrypting stream leaves the uploader's stream open.
          PBEEncryptingOutputStream encryptingOutputStream = new PBEEncryptingOutputStream(new FilterOutputStream(out)
          {
            @Override
            public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }

            @Override
            public void close() throws IOException { flush(); }
          }, passphrase);
          backupService.zip(state.getJob(), encryptingOutputStream, false, cx);
          // Closed to write the final block; the uploader's output stream is only flushed and left
          // for the uploader to close.
          encryptingOutputStream.close();
        }
        catch (Exception uploadEx)
        {
          // A failure inside the callback completes the job's future exceptionally. A later normal
          // complete call on that same future then has no effect, because a completed future
          // ignores further completion.
          state.getFuture().completeExceptionally(uploadEx);
        }
      };
      
      // A missing connection service or uploader throws a RuntimeException, which the outer catch
      // delivers through the future.
      FileUploader uploader = ((BCloudConnectionService)getConnectionService()
        .orElseThrow(() -> new RuntimeException("Cloud connection service not found")))
        .getFileUploader(this)
        .orElseThrow(() -> new RuntimeException("File uploader not available"));

      BIBackupChannelConfig config = (BIBackupChannelConfig)getChannelConfig();
      // The request's metadata comes from the backup config, built from the job state and its
      // note.
      FileUploadRequest request = new FileUploadRequest(null, fileData, config.getMetadata(state, cx));
      // If the job has stopped, this throws InterruptedException before the upload begins, and the
      // outer catch reports it through the future.
      checkJobStatus(job);

      // The upload outcome is mapped onto the returned future, with a null value on success.
      uploader.upload(request).whenComplete((response, err) -> {
        if (err != null)
        {
          future.completeExceptionally(err);
        }
        else
        {
          future.complete(null);
        }
      });
    }
    catch (Exception ex)
    {
      future.completeExceptionally(ex);
    }

    return future;
  }

  // A live job gets a heartbeat. A job that is no longer alive raises InterruptedException with a
  // lexicon message, which ends the caller's work.
  public static void checkJobStatus(BJob job)
    throws InterruptedException
  {
    if (job.isAlive())
    {
      job.heartbeat();
    }
    else
    {
      throw new InterruptedException(lex.getText("model.modelExportJob.statusInterrupted"));
    }
  }

  ////////////////////////////////////////////////////////////////
  // Daemon Integration
  ////////////////////////////////////////////////////////////////

  protected boolean localDaemonIsAvailable()
  {
    // started calls this inside a privileged block.
    return LocalSessionUtil.localDaemonIsAvailable();
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private static final Logger log = Logger.getLogger("cloudLink.channel.backup");
}
