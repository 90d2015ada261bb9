/*
 * Gives cloud ids to components and links them to history telemetry ids. execute runs three passes
 * in a fixed order. processHistoryImports walks the device networks whose type is a key of
 * HISTORY_ID_GENERATOR_MAP and maps each history reference string to its history import.
 * processHistories registers every history in the database with the manager. The tree walk under
 * scope then adds missing cloud ids and history and telemetry id tags. The upgrading flag is
 * shared: checkUpgrade sets it when the worker starts, and the next processHistories call consumes
 * it and clears it.
 */
package com.tridium.cloudLink.objectIdentity;

import com.tridium.clUtils.DiscoveryUtils;
import com.tridium.clUtils.util.BHistoryImportHelper;
import com.tridium.clUtils.util.BProxyPointHelper;
import com.tridium.clUtils.util.BProxyPointTagsHelper;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.model.IGetDeviceHistoryId;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;
import com.tridium.tagdictionary.BNiagaraTagDictionary;
import com.tridium.util.CompUtil;
import com.tridium.util.ComponentTreeCursor;
import com.tridium.util.EscUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.data.BIDataValue;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.history.BArchiveDescriptor;
import javax.baja.driver.history.BHistoryImport;
import javax.baja.driver.point.BProxyExt;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BIHistorySource;
import javax.baja.history.BTrendRecord;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.query.BQueryResult;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.BIEntity;
import javax.baja.util.BTypeSpec;

/**
 * Assigns cloud ids and history/telemetry id tags to the components within the configured scope.
 */
@NiagaraType
@NiagaraProperties({
    @NiagaraProperty(
        name = "scope",
        type = "BOrd",
        defaultValue = "BOrd.make(\"station:|slot:/\")",
        flags = 5
    ),
    @NiagaraProperty(
        name = "componentTypes",
        type = "BVector",
        defaultValue = "new BVector()",
        flags = 5
    ),
    @NiagaraProperty(
        name = "excludedComponentTypes",
        type = "BVector",
        defaultValue = "new BVector()",
        flags = 5
    )
})
public class BComponentIdentityWorker
    extends BAbstractIdentityWorker
{
    //region Properties
    
    public static final Property scope = newProperty(5, BOrd.make("station:|slot:/"), null);
    
    // Root of the tree walk in execute; the default is the station root, so every component in the
    // station is visited.
    public BOrd getScope() { return (BOrd)get(scope); }
    
    public void setScope(BOrd v) { set(scope, v, null); }

    // The BTypeSpec descendants of this vector form the include list in makeComponentPredicate.
    // When both this vector and the excluded vector are empty, every component type passes.
    public static final Property componentTypes = newProperty(5, new BVector(), null);

    public BVector getComponentTypes() { return (BVector)get(componentTypes); }

    public void setComponentTypes(BVector types) { set(componentTypes, types, null); }

    // The BTypeSpec descendants of this vector form the exclude list; a component whose type is,
    // or derives from, any listed type is skipped during cloud id tagging.
    public static final Property excludedComponentTypes = newProperty(5, new BVector(), null);

    public BVector getExcludedComponentTypes() { return (BVector)get(excludedComponentTypes); }

    public void setExcludedComponentTypes(BVector types) { set(excludedComponentTypes, types, null); }

    //endregion Properties

    //region Type
    
    @Override
    public Type getType() { return TYPE; }
    
    public static final Type TYPE = Sys.loadType(BComponentIdentityWorker.class);
    
    //endregion Type

    //region Lifecycle

    @Override
    public void started() throws Exception
    {
        // The superclass start-up runs first, so inherited state such as the manager is set up
        // before checkUpgrade reads it.
        super.started();
        // When the worker starts in a station that is already running, stationStarted will not
        // follow, so the upgrade check has to run here instead.
        if( Sys.isStationStarted() )
        {
            checkUpgrade();
        }
    }

    @Override
    public void stationStarted() throws Exception
    {
        super.stationStarted();
        // Covers the normal boot path, in which the worker starts before the station does.
        checkUpgrade();
    }

    //endregion Lifecycle

    //region Execute
    
    @Override
    public void execute()
    {
        // The import map is built first because the control point branch below looks up proxy
        // references in it. processHistories runs before the walk, so its registrations come
        // before any getHistoryCloudId lookup.
        Map<String, BHistoryImport> importMap = processHistoryImports();

        processHistories();

        Predicate<BComponent> componentTypeFilter = makeComponentPredicate();
        // The cursor walks the whole subtree under the resolved scope, yielding values of every
        // kind, not only components.
        ComponentTreeCursor cursor = new ComponentTreeCursor(getScope().resolve().getComponent(), null);

        // Try-with-resources closes the cursor even if tagging throws partway through the tree.
        try (ComponentTreeCursor c = cursor)
        {
            while( c.next() )
            {
                final BValue obj = c.get();
                if( !obj.isComponent() )
                {
                    log.finest(() -> "Skipping BValue (not a component) --> " + obj.toDebugString());
                    continue;
                }

                // Every component reaching this point passed the non-component check, so the
                // conversion cannot fail.
                BComponent component = obj.asComponent();

                // check excluded entities by type first
                if( !componentTypeFilter.test(component) ||
                    CloudLinkTagUtil.entityExcludedFromModel.test(component) )
                {
                    log.finest(() -> "Skipping BComponent, excluded from cloudId tagging --> " + obj.toDebugString());
                    continue;
                }

                // Only components that still lack a cloud id get a new one, so running the worker
                // again keeps ids that already exist; newCloudId is called before each id is made.
                if( !CloudLinkTagUtil.hasCloudId(component) )
                {
                    newCloudId();
                    CloudLinkTagUtil.addCloudId(component, DiscoveryUtils.makeCloudId());
                }

                // Check for data point's history tag. If present, simply add telemetryId tag and continue on
                final String historyTag = CloudLinkTagUtil.getTag(component, BNiagaraTagDictionary.HISTORY)
                    .map(Object::toString)
                    .orElse(null);

                // An existing history tag takes precedence over the branches below: its string is
                // looked up directly, and the component gets a telemetry id only if the manager
                // knows that history.
                if( historyTag != null )
                {
                    Optional<String> optTelemetryId = manager.getHistoryCloudId(historyTag);
                    optTelemetryId.ifPresent(tid -> addTelemetryIdTag(component, tid));
                    continue;
                }
                // tag history sources
                else if( component instanceof BHistoryImport &&
                         !component.getType().getTypeInfo().equals(CloudLinkConstants.NIAGARA_SYSTEM_HISTORY_IMPORT_TYPEINFO) )
                {
                    // The system history import type is left out of this branch, so such imports
                    // fall through to the later checks instead.
                    BHistoryId historyId = ((BHistoryImport)component).getHistoryId();
                    if( historyId.isShorthand() )
                    {
                        // A shorthand history id is expanded with the device name before the
                        // lookup, matching the long form that getDataType and getNiagaraHistoryId
                        // use.
                        historyId = historyId.fromShorthand(((BHistoryImport)component).getDevice().getName());
                    }

                    Optional<String> optTelemetryId = manager.getHistoryCloudId(historyId);
                    optTelemetryId.ifPresent(tid -> addTelemetryIdTag(component, tid));
                    continue;
                }
                // tag history destinations (must be a BControlPoint)
                else if( component instanceof BControlPoint )
                {
                    // A control point always ends at the continue below, whether or not it has a
                    // proxy, so points never reach the generic history source branch.
                    BControlPoint point = (BControlPoint )component;
                    BAbstractProxyExt proxy = point.getProxyExt();
                    if( proxy instanceof BProxyExt )
                    {
                        BProxyPointHelper.getReference((BProxyExt)proxy)
                            .ifPresent(ref ->
                            {
                                // The key is the proxy reference string, which must equal the
                                // string the network's id generator produced for the import in
                                // processHistoryImports; otherwise nothing is tagged.
                                BHistoryImport historyImport = importMap.get(ref);
                                if( historyImport != null )
                                {
                                    BHistoryId historyId = historyImport.getHistoryId();
                                    if( historyId.isShorthand() )
                                    {
                                        historyId = historyId.fromShorthand(historyImport.getDevice().getName());
                                    }

                                    // The history tag is written even when the manager has no
                                    // telemetry id yet, so the next run takes the history tag
                                    // branch above.
                                    addHistoryTag(component, historyId);

                                    manager.getHistoryCloudId(historyId).ifPresent(tid ->
                                    {
                                        addTelemetryIdTag(component, tid);
                                        // The point and its history import receive the same
                                        // telemetry id.
                                        addTelemetryIdTag(historyImport, tid);
                                    });
                                }
                            } );
                    }
                    continue;
                }
                // catch anything else implementing BIHistorySource, only points will have telemetries uploaded to the cloud
                else if( obj instanceof BIHistorySource )
                {
                    // Only a history config with a non-null id yields a tag; otherwise this
                    // component keeps just its cloud id.
                    final Optional<BHistoryId> historyId = getSourceHistoryId(component);
                    historyId.ifPresent(hid ->
                    {
                        addHistoryTag(component, hid);
                        manager.getHistoryCloudId(hid).ifPresent(tid -> addTelemetryIdTag(component, tid));
                    });
                }
            }
        }
    }

    //endregion Execute

    //region History Processing

    protected Map<String, BHistoryImport> processHistoryImports()
    {
        // Builds the map from history reference string to history import. As a side effect, it
        // tags each mapped import with its data type and fetches remote point tags for Niagara
        // network devices.
        Map<String, BHistoryImport> importMap = new HashMap<>();

        BHistoryDatabase histDb = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase();

        BComponent driversComponent = BOrd.make(DRIVERS_ROOT_ORD).resolve().getComponent();
        BOrd ord = BOrd.make(HIST_IMPORTS_QUERY);

        ComponentTreeCursor cursor = new ComponentTreeCursor(driversComponent, BDeviceNetwork.TYPE, null);

        try (ComponentTreeCursor c = cursor)
        {
            // A single history database connection is shared by the id generators and getDataType
            // for every import visited.
            try (HistorySpaceConnection histDbConn = histDb.getDbConnection(null))
            {
                while( c.next(BDeviceNetwork.class) )
                {
                    BDeviceNetwork network = (BDeviceNetwork)c.get();

                    if( CloudLinkTagUtil.entityExcludedFromModel.test(network) )
                    {
                        log.fine(() -> String.format("Cloud Id processing skipped; network %s is tagged as excluded", network.getName()));
                        continue;
                    }

                    Type t = network.getType();
                    String networkType = "";
                    // Climbs the type hierarchy until some type's string form is a map key, so a
                    // subclass of a listed network type still matches. For example, a type derived
                    // from the Niagara network type misses at its own level and matches one level
                    // up. networkType ends as that key.
                    while( t != BDeviceNetwork.TYPE )
                    {
                        if( HISTORY_ID_GENERATOR_MAP.containsKey(networkType = t.toString()) )
                        {
                            break;
                        }
                        t = t.getSuperType();
                    }

                    // Reaching the base network type means no level matched; a network whose own
                    // type is the base type never enters the loop and is also skipped here.
                    if( t == BDeviceNetwork.TYPE )
                    {
                        log.fine(() -> String.format("Cloud Id processing skipped; network type %s is not in id generator map", network.getType().toString()));
                        continue;
                    }

                    for( BDevice device : network.getDevices() )
                    {
                        if( CloudLinkTagUtil.entityExcludedFromModel.test(device) )
                        {
                            log.fine(String.format("Cloud Id processing skipped; device %s is tagged as excluded", device.getSlotPath().toString()));
                            continue;
                        }

                        // The BQL query is resolved against each device in turn, so it returns
                        // only the history imports under that device.
                        BITable result = (BITable)ord.resolve(device).get();

                        try (TableCursor<BHistoryImport> historyImportCursor = result.cursor())
                        {
                            while( historyImportCursor.next() )
                            {
                                BHistoryImport historyImport = historyImportCursor.get();

                                if( CloudLinkTagUtil.entityExcludedFromModel.test(historyImport) )
                                {
                                    continue;
                                }

                                IGetDeviceHistoryId getId = HISTORY_ID_GENERATOR_MAP.get(networkType);
                                String historyStr = getId != null
                                                        ? getId.getId(histDbConn, historyImport).orElse("")
                                                        : "";

                                // An import whose generator returns nothing is not added to the
                                // map and gets no data type tag.
                                if( historyStr.isEmpty() )
                                {
                                    continue;
                                }

                                // When two imports produce the same string, the one visited later
                                // replaces the earlier one in the map.
                                importMap.put(historyStr, historyImport);

                                String dataType = getDataType(historyImport, histDbConn);

                                if( dataType != null )
                                {
                                    CloudLinkTagUtil.addTag(
                                        historyImport,
                                        CloudLinkConstants.DATA_TYPE,
                                        BString.make(dataType),
                                        65537);
                                }
                            }
                        }
                        finally
                        {
                            // fetch the remote point tags for devices of a Niagara network
                            if( NIAGARA_NETWORK_TYPE.equals(networkType) )
                            {
                                // Sitting in the finally block, the remote tag fetch runs for a
                                // Niagara network device even when reading its history imports
                                // throws.
                                fetchRemoteTags(device);
                            }
                        }
                    }
                }
            }
        }
        return importMap;
    }

    // Registers every history in the database with the manager. During an upgrade, a history whose
    // source component already has a cloud id is registered with that id, and the component is
    // then given a fresh cloud id.
    protected void processHistories()
    {
        BHistoryDatabase histDb = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase();

        for( BIHistory history : histDb.getHistories() )
        {
            BOrdList ordList = history.getConfig().getSource();
            if( upgrading && !ordList.isNull() )
            {
                // The last ord in the source list is taken as the component that holds the
                // history.
                BOrd ord = ordList.get(ordList.size() - 1);
                try
                {
                    // If the ord does not resolve or the result is not a component, the exception
                    // is swallowed and the history is registered with a null id below.
                    BComponent component = (BComponent)ord.get();
                    // Check to make sure we're dealing with the obj that histId points to.
                    if( sourceMatch(component, history.getId()) &&
                            (component instanceof BIEntity) )
                    {
                        // unwrap BHistoryExt parent points
                        if( component instanceof BHistoryExt )
                        {
                            component = ((BHistoryExt)component).getParentPoint();
                            // When an extension has no parent point, continue skips registration,
                            // so this history is not registered in this pass.
                            if( component == null )
                            {
                                continue;
                            }
                        }

                        BIEntity entity = (BIEntity)component;
                        Optional<BIDataValue> optCloudId = CloudLinkTagUtil.getCloudId(entity);
                        if( optCloudId.isPresent() )
                        {
                            // The component's old cloud id moves to the history, and the component
                            // then gets a new one, so the two ids stay distinct.
                            registerHistory(history.getId(), optCloudId.get().toString());
                            entity.tags().set(
                                CloudLinkConstants.CLOUD_ID,
                                BString.make(DiscoveryUtils.makeCloudId()));
                            continue;
                        }
                    }
                }
                catch( Exception e )
                {
                    // Although the ord wasn't found, try to register with null cloudId anyway.
                }
            }
            registerHistory(history.getId(), null);
        }
        // Cleared after one pass, so the cloud id carry-over happens only in the first execute
        // after checkUpgrade finds upgrade conditions.
        upgrading = false;
    }

    protected Predicate<BComponent> makeComponentPredicate()
    {
        final BVector includedTypesVector = getComponentTypes();
        final BVector excludedTypesVector = getExcludedComponentTypes();

        // With both lists empty, the type lists are not resolved at all and every component
        // passes.
        if( includedTypesVector.getSlotCount() == 0 &&
            excludedTypesVector.getSlotCount() == 0 )
        {
            return c -> true;
        }

        final List<Type> includedComponentTypes = Arrays.stream(CompUtil.getDescendants(includedTypesVector, BTypeSpec.class))
            .map(BTypeSpec::getResolvedType)
            .collect(Collectors.toList());

        final List<Type> excludedComponentTypes = Arrays.stream(CompUtil.getDescendants(excludedTypesVector, BTypeSpec.class))
            .map(BTypeSpec::getResolvedType)
            .collect(Collectors.toList());

        // A component passes only if the include list is empty or its type is, or derives from,
        // some included type, and its type derives from no excluded type.
        return component ->
        {
            final Type componentType = component.getType();
            // Exclusion wins over inclusion. For example, with A included and B excluded, a type
            // deriving from both A and B is rejected, while a type deriving only from A passes.
            return ((includedComponentTypes.isEmpty() || includedComponentTypes.stream().anyMatch(includedType -> componentType.is(includedType))) &&
                    (excludedComponentTypes.stream().noneMatch(excludedType -> componentType.is(excludedType))));
        };
    }

    // Classifies a history import's values as numeric, boolean, enum, string or other by reading
    // its trend record's value property type. Returns null when the history is missing or any step
    // throws.
    protected String getDataType(BHistoryImport historyImport, HistorySpaceConnection conn)
    {
        BIHistory history = null;
        TypeInfo recordType = null;
        Type valueType = null;

        try
        {
            // Unlike execute, this applies fromShorthand without first checking isShorthand.
            BHistoryId historyId = historyImport.getHistoryId().fromShorthand(historyImport.getDevice().getName());

            history = conn.getHistory(historyId);

            if (history == null)
            {
                log.config(() -> String.format("Cannot determine data type: HistoryImport %s with historyId %s has no corresponding history in the history database", historyImport, historyId));
                return null;
            }

            recordType = history.getRecordType().getTypeInfo();

            // Any record type that is not a trend record, and any trend value type outside the
            // four checks, gives "other".
            if (recordType.is(BTrendRecord.TYPE))
            {
                valueType = recordType.getInstance().as(BTrendRecord.class).getValueProperty().getType();
                if (valueType.is(BINumeric.TYPE))
                {
                    return "numeric";
                }
                if (valueType.is(BIBoolean.TYPE))
                {
                    return "boolean";
                }
                if (valueType.is(BIEnum.TYPE))
                {
                    return "enum";
                }
                if (valueType.is(BString.TYPE))
                {
                    return "string";
                }
            }

            return "other";
        }
        catch (Exception e)
        {
            TypeInfo finalRecordType = recordType;
            Type finalValueType = valueType;
            // The stack trace is attached only when FINE logging is enabled; at lower detail only
            // the message is written.
            log.log(Level.CONFIG, String.format("Exception determining data type for history import %s:%s; historyId=%s; recordType=%s; valueType=%s", historyImport, e, historyImport.getHistoryId(), finalRecordType, finalValueType), log.isLoggable(Level.FINE) ? e : null);

            return null;
        }
        finally
        {
            if (history != null)
            {
                // The history opened from the connection is closed on every exit path, including
                // the early return and the exception path.
                history.close();
            }
        }
    }

    //endregion History Processing

    //region Helpers

    protected static Optional<String> getNiagaraHistoryId(HistorySpaceConnection histDbConn, BHistoryImport histImport)
    {
        // we need the history id to check if it exists in the hist db
        BHistoryId histId = histImport.getHistoryId();
        // The long-form id, built with the device name, is what the history database is searched
        // by, and its encoded form is the string returned.
        BHistoryId histLongFormId = histId.fromShorthand(histImport.getDevice().getName());
        BIHistory hist = histDbConn.getHistory(histLongFormId);
        if( hist == null )
        {
            // Runs the import once and retries, so a history not yet pulled into the database can
            // still be mapped on the first run.
            histImport.doExecute();
            hist = histDbConn.getHistory(histLongFormId);
            if( hist == null )
            {
                // The warning is skipped for null ids, so imports without a configured id give no
                // log noise.
                if( !histId.isNull() )
                {
                    log.warning(() -> "A history record was not found for history import with id " +
                        histLongFormId + "; point will not be able to map back to this history.");
                }
                return Optional.empty();
            }
        }

        hist.close();

        // form a recoverable history id from the history import
        return Optional.of(histLongFormId.encodeToString());
    }

    // Ignores the connection: EBI imports are identified only by the value of their id slot.
    protected static Optional<String> getEbiHistoryId(HistorySpaceConnection histDbConn, BHistoryImport histImport)
    {
        return getEbiId(histImport);
    }

    protected static Optional<String> getEbiId(BComponent component)
    {
        // Only a simple value in the id slot is used; a missing slot, a non-simple value or an
        // encoding failure gives an empty result.
        BValue ebiId = component.get(EBI_ID_SLOT_NAME);
        if( ebiId != null && ebiId.isSimple() )
        {
            try
            {
                return Optional.of(ebiId.asSimple().encodeToString());
            }
            catch( IOException ex )
            {
                log.log(Level.WARNING, "Unable to get ebi id for: " + component.getSlotPath().toDisplayString(), log.isLoggable(Level.FINE) ? ex : null);
            }
        }
        return Optional.empty();
    }

    // Tells whether the object is the source of the given history. A shorthand id is expanded with
    // the station name for history extensions and generic sources, and with the device name for
    // archive descriptors, before the equivalence test.
    public static boolean sourceMatch(BObject sourceObj, BHistoryId historyId)
    {
        if( sourceObj instanceof BHistoryExt )
        {
            BHistoryId sourceId = ((BHistoryExt)sourceObj).getHistoryConfig().getId();
            if( sourceId.isShorthand() )
            {
                sourceId = sourceId.fromShorthand(Sys.getStation().getStationName());
            }

            return historyId.equivalent(sourceId);
        }
        else if( sourceObj instanceof BArchiveDescriptor )
        {
            BArchiveDescriptor archiveDescriptor = (BArchiveDescriptor)sourceObj;
            BHistoryId sourceId = archiveDescriptor.getHistoryId();
            if( sourceId.isShorthand() )
            {
                sourceId = sourceId.fromShorthand(archiveDescriptor.getDevice().getName());
            }

            return historyId.equivalent(sourceId);
        }
        else if( sourceObj instanceof BIHistorySource && sourceObj instanceof BComponent)
        {
            Optional<BHistoryId> sourceId = getSourceHistoryId((BComponent)sourceObj);
            if (sourceId.isPresent())
                return historyId.equivalent(sourceId.get());
        }

        return false;
    }

    private static Optional<BHistoryId> getSourceHistoryId(BComponent source)
    {
        // The historyConfig slot is read by name, so any component with such a slot counts,
        // whatever its class.
        BValue config = source.get("historyConfig");
        if( config instanceof BHistoryConfig )
        {
            BHistoryId sourceId = ((BHistoryConfig)config).getId();
            // A null history id gives an empty result, so callers never tag or match a null
            // history.
            if(BHistoryId.NULL.equivalent(sourceId))
                return Optional.empty();
            // Only unwrap the shorthand format if id shorthand is set.
            if( sourceId.isShorthand() )
                sourceId = sourceId.fromShorthand(Sys.getStation().getStationName());
            return Optional.of(sourceId);
        }

        return Optional.empty();
    }

    private static void addHistoryTag(BComponent component, BHistoryId historyId)
    {
        // The flags value is passed through unchanged; the same value is used for the telemetry id
        // tag.
        CloudLinkTagUtil.addTag(
            component,
            BNiagaraTagDictionary.HISTORY,
            BString.make(historyId.encodeToString()),
            73729);
    }

    private void addTelemetryIdTag(BComponent component, final String telemetryId)
    {
        // If the component's cloud id equals the telemetry id, the component gets a new cloud id,
        // so the two tags never carry the same value. For example, a point holding cloud id X and
        // given telemetry id X ends with a fresh cloud id and telemetry id X.
        CloudLinkTagUtil.getCloudIdString(component).ifPresent(cid ->
        {
            if (telemetryId.equals(cid))
            {
                newCloudId();
                component.tags().set(CloudLinkConstants.CLOUD_ID, BString.make(DiscoveryUtils.makeCloudId()));
            }
        });

        CloudLinkTagUtil.addTag(
            component,
            CloudLinkConstants.TELEMETRY_ID,
            BString.make(telemetryId),
            73729);
    }

    private static void fetchRemoteTags(BDevice device)
    {
        // Every proxy extension under the device is visited at any depth, apart from those
        // rejected by the exclusion predicate.
        for (BProxyExt proxyExt : CompUtil.getDescendants(device, BProxyExt.class))
        {
            if (CloudLinkTagUtil.entityExcludedFromModel.test(proxyExt))
            {
                continue;
            }
            BProxyPointTagsHelper.fetchRemoteTags(proxyExt, null);
        }
    }

    // An upgrade is assumed only when the manager has no history ids registered and at least one
    // component already carries a cloud id tag. In that case the manager is run at once.
    private void checkUpgrade()
    {
        // Only upgrade when no histories have been registered yet
        upgrading = false;
        if( manager.getHistoryIds().getSlotCount() > 0)
        {
            return;
        }

        // The neql query returns the components that carry the nc:cloudId tag; only whether the
        // first row exists matters.
        BOrd ord = BOrd.make("station:|slot:/|neql:nc:cloudId");
        BQueryResult result = (BQueryResult)ord.get(Sys.getStation(), null);

        try (TableCursor<BIEntity> componentCursor = result.cursor())
        {
            // Reading one row is enough to decide, and the cursor is closed straight after.
            upgrading = componentCursor.next();
        }

        if (upgrading)
        {
            manager.execute();
        }
    }

    //endregion Helpers

    //region Fields
    
    private boolean upgrading;

    //endregion Fields
    
    //region Constants
    protected static final String ESCAPED_HISTORY_TAG = EscUtil.slot.escape(BNiagaraTagDictionary.HISTORY.getQName());
    protected static final String ESCAPED_TELEMETRY_ID_TAG = EscUtil.slot.escape(CloudLinkConstants.TELEMETRY_ID.getQName());

    // The drivers root is the station root, so networks are searched for in the whole station.
    protected static final String DRIVERS_ROOT_ORD = "station:|slot:/";
    protected static final String EBI_ID_SLOT_NAME = "id";
    protected static final String HIST_IMPORTS_QUERY = "bql:select from driver:HistoryImport";

    public static final String NIAGARA_NETWORK_TYPE = "niagaraDriver:NiagaraNetwork";
    public static final String BACNET_NETWORK_TYPE = "bacnet:BacnetNetwork";
    public static final String EBI_NETWORK_TYPE = "ebiConnector:EbiConnectorNetwork";

    // Keys are type strings compared against Type.toString() values in processHistoryImports. Each
    // value turns a history import into the string used as its key in the import map.
    protected static final Map<String, IGetDeviceHistoryId> HISTORY_ID_GENERATOR_MAP = new HashMap<String, IGetDeviceHistoryId>()
    {
        {
            put(NIAGARA_NETWORK_TYPE, BComponentIdentityWorker::getNiagaraHistoryId);
            // Both the BACnet and EBI generators ignore the history database connection.
            put(BACNET_NETWORK_TYPE, (histDbConn, histImport) -> BHistoryImportHelper.getReference(histImport));
            put(EBI_NETWORK_TYPE, BComponentIdentityWorker::getEbiHistoryId);
        }
    };
    //endregion Constants

}
