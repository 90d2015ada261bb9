/*
 * Supplies the Forge platform's file upload choice: it names the platform as "Forge" and gives
 * history and model channels an Azure IoT uploader, while every other channel gets none.
 */
package com.tridium.cloudLink.forge.file;

import com.tridium.cloudLink.azure.file.AzureIotUploader;
import com.tridium.cloudLink.channel.BAbstractClientChannel;
import com.tridium.cloudLink.channel.BHistoriesChannel;
import com.tridium.cloudLink.channel.BModelChannel;
import com.tridium.cloudLink.file.BAbstractFileUploadManager;
import com.tridium.cloudLink.file.FileUploader;

import java.util.Optional;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BForgeFileUploadManager
        extends BAbstractFileUploadManager
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
   public Type getType() { return TYPE; }
   public final static Type TYPE = Sys.loadType(BForgeFileUploadManager.class);

   @Override
   public String getPlatformType()
   {
      return "Forge";
   }

   @Override
   public Optional<FileUploader> getFileUploader(BAbstractClientChannel channel)
   {
      // see if there is a file uploader for this channel
      return (channel instanceof BHistoriesChannel || channel instanceof BModelChannel) ?
             Optional.of(new AzureIotUploader(channel)) : Optional.empty();
   }
}
