/*
 * Holds the NCS REST paths used by the backup and ingestion-status handlers, plus JSON field
 * names; the private constructor prevents instances.
 */
package com.tridium.cloudLink.ncs.msg;

public final class NcsMsgConstants {

    public static final String NCS_HTTP_BACKUP_API_PATH = "/api/v1/recover/backups";
    public static final String NCS_HTTP_EMS_INGESTION_API_PATH = "/api/v1/entitymodel/ingestion/status";

    public static final String BACKUP_ID = "backupId";
    public static final String BACKUP_URL = "backupUrl";
    public static final String INGESTION_STATUS = "status";
    public static final String INGESTION_STATUS_CODE = "statusCode";
           
    private NcsMsgConstants() {}
}
