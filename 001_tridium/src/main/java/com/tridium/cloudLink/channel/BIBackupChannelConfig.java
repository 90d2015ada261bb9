package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.backup.BackupJobState;

import java.util.Map;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Interface that must be implemented by the backup service's channel config component in order to
 * provide the BBackupChannel with any metadata associated with each backup job.
 *
 */
@NiagaraType
public interface BIBackupChannelConfig
  extends BInterface
{

  //////////////////////////////////////////////////////////////////
  // BIChannelConfig
  //////////////////////////////////////////////////////////////////

  Type TYPE = Sys.loadType(BIBackupChannelConfig.class);

  //////////////////////////////////////////////////////////////////
  // API
  //////////////////////////////////////////////////////////////////

  /**
   * Returns a map containing any metadata that should be associated with the backup job whose state
   * is provided via the {@code jobState} parameter.  The {@code cx} parameter may be important if
   * any of the state needs to be transformed into a different form before adding it to the metadata
   * map.
   *
   * @param jobState a reference to the job from which data should be gathered.
   * @param cx the context with which bajaox's toString() methods will be called on properties.
   * @return The map of metadata for this backup.  This map will be sent to the cloud upon starting
   * the job.
   */
  Map<String, String> getMetadata(BackupJobState jobState, Context cx);
}
