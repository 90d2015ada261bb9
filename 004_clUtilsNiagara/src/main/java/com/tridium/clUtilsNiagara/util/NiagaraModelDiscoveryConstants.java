/*
 * Holds the column names read from the history and point facet queries in Niagara model discovery;
 * the values match the literals the discoverer uses. The private constructor keeps the class from
 * being instantiated.
 */
package com.tridium.clUtilsNiagara.util;

public final class NiagaraModelDiscoveryConstants {

    private NiagaraModelDiscoveryConstants() {
        // suppress constructor
    }

    public static final String TO_PATH_COLUMN_STRING = "toPathString";
    public static final String FACETS_COLUMN_STRING = "facets";
    public static final String ID_COLUMN_STRING = "id";
    public static final String SOURCE_HANDLE_COLUMN_STRING = "sourceHandle";
    public static final String SOURCE_COLUMN_STRING = "source";
    public static final String SYSTEM_TAGS_COLUMNS_STRING = "systemTags";
    public static final String HISTORY_NAME_COLUMN_STRING = "historyName";
    public static final String RECORD_TYPE_COLUMN_STRING = "recordType";
    public static final String VALUE_FACETS_COLUMN_STRING = "valueFacets";

}
