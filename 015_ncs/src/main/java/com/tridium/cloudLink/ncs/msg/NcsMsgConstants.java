/*
 * Holds shared key names for a backup's id and URL.
 */
package com.tridium.cloudLink.ncs.msg;

public final class NcsMsgConstants
{
  private NcsMsgConstants()
  {
  }

  public static final String BACKUP_ID = "backupId";
  public static final String BACKUP_URL = "backupUrl";
}
