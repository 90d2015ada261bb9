package com.tridium.cloudLink.ncs.msg;

import com.tridium.cloudLink.msg.IModelIngestStatusResult;
import com.tridium.json.JSONObject;

/**
 * The answer to a model ingestion status request: the ingestion status.
 */
public class NcsModelIngestStatusResult implements IModelIngestStatusResult {
    private final String status;

    /**
     * Reads the JSON response body; a body without "status" throws.
     */
    public NcsModelIngestStatusResult(String body) {
        JSONObject json = new JSONObject(body);
        status = json.getString(NcsMsgConstants.INGESTION_STATUS);
    }

    public String getStatus() {
        return status;
    }
}
