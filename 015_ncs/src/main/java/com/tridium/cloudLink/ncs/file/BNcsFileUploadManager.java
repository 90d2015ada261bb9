/*
 * Picks the uploader for each client channel on the NCS platform. Backup channels get an
 * NcsBackupUploader. History and model channels share an AzureIotUploader. Any other channel gets
 * no uploader. A new uploader is built on every call, and each one is given the channel it serves.
 */
package com.tridium.cloudLink.ncs.file;

import com.tridium.cloudLink.azure.file.AzureIotUploader;
import com.tridium.cloudLink.channel.BAbstractClientChannel;
import com.tridium.cloudLink.channel.BBackupChannel;
import com.tridium.cloudLink.channel.BHistoriesChannel;
import com.tridium.cloudLink.channel.BModelChannel;
import com.tridium.cloudLink.file.BAbstractFileUploadManager;
import com.tridium.cloudLink.file.FileUploader;

import java.util.Optional;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BNcsFileUploadManager
  extends BAbstractFileUploadManager
{
/*-
 class BNcsFileUploadManager
{
-*/
/*+
 ------------BEGIN AUTO GENERATED CODE--------------
+*/
//region Properties and Actions


//endregion Properties and Actions


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  
  /**
   * This type's {@code Type}  singleton instance.
   */
  public static final Type TYPE = Sys.loadType(BNcsFileUploadManager.class);

/*+
 ------------END AUTO GENERATED CODE---------------
+*/

  @Override
  public String getPlatformType()
  {
    return "NCS";
  }

  @Override
  public Optional<FileUploader> getFileUploader(final BAbstractClientChannel channel)
  {
    // The backup check comes first, so a channel that is a BBackupChannel always takes this
    // branch, whatever else it is.
    if (channel instanceof BBackupChannel)
    {
      return Optional.of(new NcsBackupUploader(channel));
    }
    if (channel instanceof BHistoriesChannel || channel instanceof BModelChannel)
    {
      return Optional.of(new AzureIotUploader(channel));
    }
    // An empty result means this manager offers no uploader for the channel.
    return Optional.empty();
  }
}
