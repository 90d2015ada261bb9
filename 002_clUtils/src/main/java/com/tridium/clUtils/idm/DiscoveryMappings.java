/*
 * Holds four maps, of point entities, facets, history info and strings, that are passed around
 * together during discovery, exposing each through a getter and a setter.
 */
package com.tridium.clUtils.idm;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.sys.BFacets;
import javax.baja.tag.Entity;

/**
 * Struct that contains maps used to translate network format to cloud format for devices/points/histories.
 */
public class DiscoveryMappings {
    protected static final Logger logger = Logger.getLogger("cloudLink.modelDiscovery");

    private Map<String, Entity> pointsMap;
    private Map<String, BFacets> facetsMap;
    private Map<String, HistoryInfo> historiesMap;
    private Map<String, String> historyToCloudIdMap;

    /**
     * A default instance starts with four empty HashMaps, so its getters return empty maps instead
     * of null.
     */
    public DiscoveryMappings() {
        this.pointsMap = new HashMap<>();
        this.facetsMap = new HashMap<>();
        this.historiesMap = new HashMap<>();
        this.historyToCloudIdMap = new HashMap<>();
    }
    /**
     * Keeps the given maps as they are, without copying, so later changes through the caller's
     * references show up here; null arguments stay null.
     */
    public DiscoveryMappings(Map<String, Entity> pointsMap, Map<String, BFacets> facetsMap, Map<String, HistoryInfo> historiesMap, Map<String, String> historyToCloudIdMap) {
        this.pointsMap = pointsMap;
        this.facetsMap = facetsMap;
        this.historiesMap = historiesMap;
        this.historyToCloudIdMap = historyToCloudIdMap;
    }

    /**
     * Returns the live map, not a copy, so entries the caller adds change this object's state.
     */
    public Map<String, Entity> getPointsMap() {
        return pointsMap;
    }

    /**
     * Replaces the reference only; a map fetched earlier by getPointsMap keeps its old contents.
     */
    public void setPointsMap(Map<String, Entity> pointsMap) {
        this.pointsMap = pointsMap;
    }
    
    public Map<String, BFacets> getFacetsMap() {
        return facetsMap;
    }

    public void setFacetsMap(Map<String, BFacets> facetsMap) {
        this.facetsMap = facetsMap;
    }
    
    public Map<String, HistoryInfo> getHistoriesMap() {
        return historiesMap;
    }
    
    public void setHistoriesMap(Map<String, HistoryInfo> historiesMap) {
        this.historiesMap = historiesMap;
    }
    
    public Map<String, String> getHistoryToCloudIdMap() {
        return historyToCloudIdMap;
    }
    
    public void setHistoryToCloudIdMap(Map<String, String> historyToCloudIdMap) {
        this.historyToCloudIdMap = historyToCloudIdMap;
    }
}
