package com.tridium.cloudLink.ncs.msg;

import com.tridium.cloudLink.file.IFileUploadInfo;
import com.tridium.json.JSONObject;

/**
 * The answer to a start backup request: the id of the new backup, which the end backup request
 * names, and the URL the backup file is uploaded to.
 */
public class NcsHttpStartBackupResult
  implements IFileUploadInfo
{
  /**
   * Reads the JSON response body; a body without "backupId" or "backupUrl" throws.
   */
  public NcsHttpStartBackupResult(String body)
  {
    JSONObject json = new JSONObject(body);
    backupId = json.getString(NcsMsgConstants.BACKUP_ID);
    backupUrl = json.getString(NcsMsgConstants.BACKUP_URL);
  }

  @Override
  public String getUrl()
  {
    return backupUrl;
  }

  /**
   * The backup id.
   */
  @Override
  public String getCorrelationId()
  {
    return backupId;
  }

  private final String backupId;
  private final String backupUrl;
}
