/*
 * Finds the histories, points and point facets of a remote Niagara station and writes them to a
 * zip stream for model discovery. It also creates a proxy point or history import from a chosen
 * discovery entry. Discovery on a whole network only logs a not-supported message and returns
 * false. Discovery on a station runs in a fixed order: histories are queried and written first,
 * then points are found with an NEQL query and facets with a BQL query, and both are written
 * together. Each query helper engages the station's Fox client connection with this object as its
 * interest, and the device path disengages it in a finally block.
 */
package com.tridium.clUtilsNiagara;

import com.tridium.clUtils.BModelDiscoverer;
import com.tridium.clUtils.DiscoveryUtils;
import com.tridium.clUtils.idm.HistoryInfo;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.data.BDataChannel;
import com.tridium.fox.sys.data.BIPostQueryFilter;
import com.tridium.fox.sys.data.BIPreQueryValidator;
import com.tridium.json.JSONObject;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.point.BNiagaraProxyExt;
import com.tridium.nd.util.BNiagaraRemoteQueryFilter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.ZipOutputStream;

import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.history.BHistoryImport;
import javax.baja.history.BHistoryId;
import javax.baja.job.BJob;
import javax.baja.job.JobLog;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.util.Lexicon;

/**
 * Registered as an agent on the Niagara network and station types, the two targets the
 * discoverModelInfo overloads handle.
 */
@NiagaraType(
  agent = @AgentOn(
    types = {"niagaraDriver:NiagaraNetwork", "niagaraDriver:NiagaraStation"}
  )
)
public class BNiagaraModelDiscoverer extends BModelDiscoverer implements BFoxClientConnection.Interest {
    @Override
    public Type getType() {
        return TYPE;
    }
    public static final Type TYPE = Sys.loadType(BNiagaraModelDiscoverer.class);

    // Columns substituted into FACET_BQL_QUERY; discoverNiagaraFacets reads cells named
    // "toPathString" and "facets", so the list must keep both.
    private List<String> facetQueryColumns;
    // Each row in discoverNiagaraHistories reads all seven of these columns by name, so none can
    // be removed without changing that method.
    private List<String> historyQueryColumns = Arrays.asList("id", "sourceHandle", "source", "systemTags", "historyName", "recordType", "valueFacets");

    public BNiagaraModelDiscoverer() {
        this.facetQueryColumns = Arrays.asList("toPathString", "facets");
        // Starts empty here and is replaced with a fresh map at the start of every device
        // discovery.
        this.historyToCloudIdMap = new HashMap<>();
    }

    @Override
    public boolean discoverModelInfo(ZipOutputStream out, BDeviceNetwork network, BJob job) throws Exception {
        // Nothing is written for a network target, and false tells the caller no model info was
        // produced.
        job.log().message("clUtilsNiagara", "modelDiscovererNiagara.network.discoverModelInfo.notSupported");
        return false;
    }

    @Override
    public boolean discoverModelInfo(ZipOutputStream out, BDevice device, BJob job) throws Exception {
        JobLog log = job.log();
        // The agent types mean the device should be a BNiagaraStation; any other BDevice fails
        // this cast before the start message is logged.
        BNiagaraStation station = (BNiagaraStation) device;
        log.message("clUtilsNiagara", "modelDiscovererNiagara.device.start", getDeviceName(station));
        // The same base path goes to both writers, so history and point entries are placed under
        // one device path.
        String basePath = getDevicePathOnNetwork(device);
        // A new map for each run keeps ids from a station discovered earlier from carrying over.
        historyToCloudIdMap = new HashMap<>();

        try {
        // discover histories
        this.historiesMap = discoverNiagaraHistories(station, log);
        writeHistoryInfo(historiesMap, basePath, out, log, lex, lexWriteHistoryErrorKey);
        this.historiesMap.clear();
        // discover points
        this.pointsMap = discoverNiagaraPoints(station, log);
        // discover facets
        this.facetsMap = discoverNiagaraFacets(station, log);
        // write points
        writePointInfo(pointsMap, facetsMap, basePath, out, log, lex, lexWriteErrorKey);
        // releaseMaps runs only when every step succeeds; an exception skips it but still reaches
        // the disengage below.
        releaseMaps();
        return true;
        } finally {
            // Runs on success and on failure, ending the interest that each connectToRemoteStation
            // call registered.
            station.getClientConnection().disengage(this);
        }
    }

    protected BDataChannel connectToRemoteStation(BNiagaraStation station) throws Exception {
        BFoxClientConnection client = station.getClientConnection();
        // engageNoRetry registers this object as an interest on the connection without retrying; a
        // failure to connect surfaces as the thrown exception.
        client.engageNoRetry(this);
        BDataChannel dataChannel = (BDataChannel) client.getChannels().get("data", BDataChannel.TYPE);
        return dataChannel;
    }

    protected BITable<?> queryRemoteStationIntoTable(BDataChannel dataChannel, String query, List<String> columnsToExtract)
        throws Exception
    {
        // The %s is replaced by the comma-joined columns, so FACET_BQL_QUERY with the facet
        // columns becomes "station:|slot:/|bql:select toPathString,facets from
        // control:ControlPoint".
        BOrd qOrd = BOrd.make(String.format(query, String.join(",", columnsToExtract)));
        BITable<?> table = (BITable<?>)dataChannel.resolve(qOrd);
        return table;
    }

    protected List<Entity> findRemoteNiagaraPoints(BNiagaraStation station, String query)
        throws Exception
    {
        BDataChannel dataChannel = connectToRemoteStation(station);
        // get NEQL query string to iterate over remote station points
        BOrd pointsQuery = BOrd.make(query);
        // filter the remote query results
        BNiagaraRemoteQueryFilter newQFilter = BNiagaraRemoteQueryFilter.make(true, false);
        BIPreQueryValidator[] preFilters = new BIPreQueryValidator[] {newQFilter};
        BIPostQueryFilter[] postFilters = new BIPostQueryFilter[] {newQFilter};
        List<Entity> pointEntities = dataChannel.resolveEntitiesToList(
                BOrdList.make(pointsQuery), 0, -1, preFilters, postFilters);
        return pointEntities;
    }

    protected Map<String, Entity> discoverNiagaraPoints(BNiagaraStation station, JobLog log)
        throws Exception
    {
        logger.fine("Discovering points in " + getDeviceName(station));

        Map<String, Entity> entityMap = new HashMap<String, Entity>();
        // An entity with no ord falls back to BOrd.DEFAULT, and HashMap.put keeps only the last
        // entity for any repeated key.
        Consumer<Entity> addEntityToMapConsumer = e -> {
            entityMap.put(
                    removePrefixOrd(e.getOrdToEntity().orElse(BOrd.DEFAULT), "nspace"),
                    e);
            // The supplier form builds the message only when finest logging is enabled.
            logger.finest(() -> String.format("Found point: ord=%s", e.getOrdToEntity().orElse(BOrd.NULL)));
        };
        // resolve ords to entities via filtered expression for points and map paths to entities
        findRemoteNiagaraPoints(station, POINT_NEQL_QUERY).forEach(addEntityToMapConsumer);

        // The count picks the noun: 1 gives "point", while 0 or more than 1 gives "points".
        log.message("clUtilsNiagara", "modelDiscovererNiagara.device.foundPoints",
            new String[] {
                String.valueOf(entityMap.size()),
                entityMap.size() == 1 ? lex.getText("point") : lex.getText("points"),
                getDeviceName(station)
            }
        );
        return entityMap;
    }

    protected Map<String, BFacets> discoverNiagaraFacets(BNiagaraStation station, JobLog log)
            throws Exception
    {
        logger.fine("Discovering point facets in " + getDeviceName(station));
        BDataChannel dataChannel = connectToRemoteStation(station);
        BITable<?> table = queryRemoteStationIntoTable(dataChannel, FACET_BQL_QUERY, facetQueryColumns);
        ColumnList columns = table.getColumns();
        Map<String, BFacets> facetsMap = new HashMap<String, BFacets>();
        // try-with-resources closes the cursor even when a cell read throws.
        try (TableCursor<?> cursor = table.cursor()) {
            while(cursor.next()) {
                String path = cursor.cell(columns.get("toPathString"))
                        .toDataValue().encodeToString();
                String facets = cursor.cell(columns.get("facets"))
                        .toDataValue().encodeToString();
                // Both cells are encoded to strings, and the facets string is parsed back with
                // BFacets.make; a repeated path keeps the last facets.
                facetsMap.put(path, BFacets.make(facets));
                logger.finest(() -> String.format("Found facets for point: slotpath=%s, facets=%s", path, facets));
            }
        }
        log.message("clUtilsNiagara", "modelDiscovererNiagara.device.foundFacets",
            new String[] {
                String.valueOf(facetsMap.size()),
                facetsMap.size() == 1 ? lex.getText("entry") : lex.getText("entries"),
                getDeviceName(station)
            }
        );
        return facetsMap;
    }

    protected Map<String, HistoryInfo> discoverNiagaraHistories(BNiagaraStation station, JobLog log)
            throws Exception
    {

        logger.fine("Discovering histories in " + getDeviceName(station));
        BDataChannel dataChannel = connectToRemoteStation(station);
        BITable<?> table = queryRemoteStationIntoTable(dataChannel, HISTORY_BQL_QUERY, historyQueryColumns);
        ColumnList columns = table.getColumns();
        Map<String, HistoryInfo> historiesMap = new HashMap<String, HistoryInfo>();
        try (TableCursor<?> cursor = table.cursor()) {
            while(cursor.next()) {
                // The constructor arguments follow the same order as historyQueryColumns: id,
                // sourceHandle, source, systemTags, historyName, recordType, valueFacets.
                HistoryInfo info = new HistoryInfo(
                    cursor.cell(columns.get("id"))
                        .toDataValue().encodeToString(),
                    cursor.cell(columns.get("sourceHandle"))
                        .toDataValue().encodeToString(),
                    cursor.cell(columns.get("source"))
                        .toDataValue().encodeToString(),
                    cursor.cell(columns.get("systemTags"))
                        .toDataValue().encodeToString(),
                    cursor.cell(columns.get("historyName"))
                        .toDataValue().encodeToString(),
                    cursor.cell(columns.get("recordType"))
                        .toDataValue().encodeToString(),
                    cursor.cell(columns.get("valueFacets"))
                        .toDataValue().encodeToString()
                );
                logger.finest(
                        () -> String.format("Found history: id=%s, source=%s, name=%s",
                        info.hId, info.source, info.historyName));
                // Keyed by the id cell read a second time, so a repeated history id keeps only the
                // last row.
                historiesMap.put(
                        cursor.cell(columns.get("id"))
                                .toDataValue().encodeToString(), info);
            }
        }
        log.message("clUtilsNiagara", "modelDiscovererNiagara.device.foundHistories",
            new String[] {
                String.valueOf(historiesMap.size()),
                historiesMap.size() == 1 ? lex.getText("history") : lex.getText("histories"),
                getDeviceName(station)
            }
        );
        return historiesMap;
    }

    /**
     * Creates the discovered item under the remote station the device information names: a history
     * import of the remote history under its histories, or a proxy point of the remote point (enum
     * or boolean when its facets say so, else numeric) under its points.
     */
    @Override
    public boolean createImport(JSONObject discInfo, JSONObject deviceJson, BJob job) {
        BNiagaraStation station = findDevice(BNiagaraStation.class, deviceJson);
        JSONObject create = discInfo.getJSONObject("create");
        if (discInfo.has("history")) {
            BHistoryImport historyImport = new BHistoryImport();
            // Imported into the device's own history: the shorthand of the remote history's name.
            historyImport.setHistoryId(BHistoryId.make("^" + BHistoryId.make(create.getString("historyId")).getHistoryName()));
            return addImport(station.getHistories(), create.getString("name"), historyImport, job);
        }

        // Facets decide the point kind in order: a range facet gives an enum point even when
        // trueText is also present, then trueText gives a boolean point, and anything else gives a
        // numeric point.
        BControlPoint point = getAttr(discInfo, BFacets.RANGE) != null ? new BEnumPoint()
            : getAttr(discInfo, BFacets.TRUE_TEXT) != null ? new BBooleanPoint() : new BNumericPoint();
        BNiagaraProxyExt proxyExt = new BNiagaraProxyExt();
        // The remote slot path gets the slot scheme, so "/Drivers/AHU1/SAT" becomes
        // "slot:/Drivers/AHU1/SAT".
        proxyExt.setPointId("slot:" + create.getString("slotpath"));
        point.setProxyExt(proxyExt);
        point.setFacets(getUnitsFacets(discInfo));
        return addImport(station.getPoints(), create.getString("name"), point, job);
    }

    static protected String getDeviceName(BNiagaraStation device) {
        // An unmounted station has no name in the component tree, so a fixed label is used in log
        // messages.
        return device.isMounted() ? device.getName() : "NiagaraStation";
    }

    protected String getDevicePathOnNetwork(BDevice dev) {
        return DiscoveryUtils.getDevicePathFromNetwork(dev);
    }

    // constants
    public static String HISTORY_BQL_QUERY = "station:|history:|bql:select %s";
    public static String FACET_BQL_QUERY = "station:|slot:/|bql:select %s from control:ControlPoint";
    // station:|slot:/|bql:select toPathString, facets from control:ControlPoint
    private static final String POINT_NEQL_QUERY = "station:|slot:/|neql:n:point";

    // Supplies the singular and plural words for the found-count messages; the two keys below are
    // the error messages passed to the point and history writers.
    protected static final Lexicon lex = Lexicon.make("clUtilsNiagara");
    private static final String lexWriteErrorKey = "modelDiscovererNiagara.device.writePoint.error";
    private static final String lexWriteHistoryErrorKey = "modelDiscovererNiagara.device.writeHistory.error";

}
