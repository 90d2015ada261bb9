package com.tridium.cloudLink.ncs.msg;

import com.tridium.cloudLink.msg.IModelIngestStatusResult;
import com.tridium.json.JSONObject;

/**
 * The answer to a model ingestion status request: the ingestion status and its status code.
 */
public class NcsModelIngestStatusResult implements IModelIngestStatusResult {
    private final String status;
    private final int statusCode;

    /**
     * Reads the JSON response body; a body without "status" throws, a missing "statusCode" reads
     * as 0.
     */
    public NcsModelIngestStatusResult(String body) {
        JSONObject json = new JSONObject(body);
        status = json.getString(NcsMsgConstants.INGESTION_STATUS);
        statusCode = json.optInt(NcsMsgConstants.INGESTION_STATUS_CODE, 0);
    }

    public String getStatus() {
        return status;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
