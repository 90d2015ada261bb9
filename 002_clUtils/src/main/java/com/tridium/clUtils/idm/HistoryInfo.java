/*
 * Holds the fields describing one history as plain public strings, decoding only the value facets
 * into a BFacets.
 */
package com.tridium.clUtils.idm;

import com.tridium.clUtils.ModelDiscoveryConstants;

import java.util.logging.Logger;

import javax.baja.sys.BFacets;

/**
 * Struct that contains information for a specific history source
 *
 */
public class HistoryInfo {
    private static final Logger logger = Logger.getLogger("cloudLink.modelDiscovery");

    public String hId;
    public String sourceHandle;
    public String source;
    public String systemTags;
    public String historyName;
    public String recordType;
    public BFacets valueFacets;

    public HistoryInfo(String id, String srcHandle, String src, String sysTags, String hName, String recType, String facets) {
        this.hId = id;
        this.sourceHandle = srcHandle;
        this.source = src;

        this.systemTags = sysTags;
        this.historyName = hName;
        this.recordType = recType;

        try {
            // valueFacets stays null when facets is the literal NULL in any letter case, or when
            // decoding throws.
            if(!ModelDiscoveryConstants.NULL.equalsIgnoreCase(facets)) valueFacets = (BFacets)BFacets.DEFAULT.decodeFromString(facets);
        } catch (Exception e) {
            // Decode failures are only logged at CONFIG; the supplier builds the message only when
            // that level is enabled.
            logger.config(() -> String.format("Cannot decode facets for id %s from string %s", id, facets));
        }
    }
}
