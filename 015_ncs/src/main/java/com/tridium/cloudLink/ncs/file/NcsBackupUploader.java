package com.tridium.cloudLink.ncs.file;

import com.tridium.cloudLink.azure.file.AzureBlobFileUploader;
import com.tridium.cloudLink.channel.BAbstractClientChannel;
import com.tridium.cloudLink.ncs.msg.NcsHttpEndBackupHandler;
import com.tridium.cloudLink.ncs.msg.NcsHttpStartBackupHandler;

/**
 * Uploads a backup: the NCS start backup request gives the backup id and the blob URL, the file
 * goes to that URL in blocks, and the NCS end backup request closes the backup with its metadata.
 */
public class NcsBackupUploader
  extends AzureBlobFileUploader
{
  public NcsBackupUploader(BAbstractClientChannel channel)
  {
    super(channel);

    startUploadClass = NcsHttpStartBackupHandler.class;
    endUploadClass = NcsHttpEndBackupHandler.class;
  }
}
