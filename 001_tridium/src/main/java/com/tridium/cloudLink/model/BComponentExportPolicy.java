package com.tridium.cloudLink.model;

import com.tridium.cloudLink.channel.BModelChannel;
import com.tridium.cloudLink.objectIdentity.BCloudIdManager;
import com.tridium.cloudLink.objectIdentity.BComponentIdentityWorker;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;
import com.tridium.util.CompUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.driver.util.BAbstractDescriptor;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.InvalidOrdBaseException;
import javax.baja.naming.NullOrdException;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnknownSchemeException;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.query.BQueryResult;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BVector;
import javax.baja.sys.Cursor;
import javax.baja.sys.CursorException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.BIEntity;
import javax.baja.tag.Entity;
import javax.baja.tag.Relation;
import javax.baja.util.BTypeSpec;

/**
 * Export policy that iterates the cloud ID tagged components within scope, filtered by the configured component
 * types, followed by the histories whose source components are not excluded.
 */
@NiagaraType
@NiagaraProperty(
  name = "scope",
  type = "BOrd",
  defaultValue = "BOrd.make(\"station:|slot:/\")",
  flags = 5
)
@NiagaraProperty(
  name = "componentTypes",
  type = "BVector",
  defaultValue = "new BVector()",
  flags = 5
)
@NiagaraProperty(
  name = "excludedComponentTypes",
  type = "BVector",
  defaultValue = "new BVector()",
  flags = 5
)
public class BComponentExportPolicy
  extends BModelExportPolicy
{
//region Properties

  ////////////////////////////////////////////////////////////////
  // Property "scope"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code scope} property.
   * @see #getScope
   * @see #setScope
   */
  public static final Property scope = newProperty(5, BOrd.make("station:|slot:/"), null);

  /**
   * Get the {@code scope} property.
   * @see #scope
   */
  public BOrd getScope() { return (BOrd)get(scope); }

  /**
   * Set the {@code scope} property.
   * @see #scope
   */
  public void setScope(BOrd v) { set(scope, v, null); }

  //endregion Property "scope"

  ////////////////////////////////////////////////////////////////
  // Property "componentTypes"
  ////////////////////////////////////////////////////////////////

  /**
   * A list (vector of BTypeSpec) of the types of components to consider to include in model objects.
   * If empty, no filtering on included types is done.
   * @see #getComponentTypes
   * @see #setComponentTypes
   */
  public static final Property componentTypes = newProperty(5, new BVector(), null);

  /**
   * Get the {@code componentTypes} property.
   * A list (vector of BTypeSpec) of the types of components to consider to include in model objects.
   * If empty, no filtering on included types is done.
   * @see #componentTypes
   */
  public BVector getComponentTypes() { return (BVector)get(componentTypes); }

  /**
   * Set the {@code componentTypes} property.
   * A list (vector of BTypeSpec) of the types of components to consider to include in model objects.
   * If empty, no filtering on included types is done.
   * @see #componentTypes
   */
  public void setComponentTypes(BVector v) { set(componentTypes, v, null); }

  //endregion Property "componentTypes"

  ////////////////////////////////////////////////////////////////
  // Property "excludedComponentTypes"
  ////////////////////////////////////////////////////////////////

  /**
   * A list (vector of BTypeSpec) of the types of components to exclude from model objects.
   * If empty, no filtering on excluded types is done.
   * @see #getExcludedComponentTypes
   * @see #setExcludedComponentTypes
   */
  public static final Property excludedComponentTypes = newProperty(5, new BVector(), null);

  /**
   * Get the {@code excludedComponentTypes} property.
   * A list (vector of BTypeSpec) of the types of components to exclude from model objects.
   * If empty, no filtering on excluded types is done.
   * @see #excludedComponentTypes
   */
  public BVector getExcludedComponentTypes() { return (BVector)get(excludedComponentTypes); }

  /**
   * Set the {@code excludedComponentTypes} property.
   * A list (vector of BTypeSpec) of the types of components to exclude from model objects.
   * If empty, no filtering on excluded types is done.
   * @see #excludedComponentTypes
   */
  public void setExcludedComponentTypes(BVector v) { set(excludedComponentTypes, v, null); }

  //endregion Property "excludedComponentTypes"

  //region Type

  @Override
  public Type getType() 
  { 
    return TYPE; 
  }
  
  public static final Type TYPE = Sys.loadType(BComponentExportPolicy.class);

  //endregion Type

//region Lifecycle

  @Override
  public void started()
    throws Exception
  {
    super.started();
    BModelChannel channel = getChannel();
    if (channel != null)
    {
      // Links the manager's newCloudIdsAssigned topic to execute, so newly assigned cloud IDs fire
      // another export.
      channel.getConnectionService().ifPresent(ccs -> linkTo(ccs.getCloudIdManager(),
        BCloudIdManager.newCloudIdsAssigned, BAbstractDescriptor.execute));
    }
  }

  @Override
  protected void initialize()
  {
    BOrd queryOrd = BOrd.make("neql:nc:cloudId and not nc:excluded");
    BQueryResult result = (BQueryResult)queryOrd.get(getScope().get(Sys.getStation()));
    cursor = result.cursor();
    cursorDone = false;

    BHistoryService histSvc = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase histDb = histSvc.getDatabase();
    historyIterator = Arrays.stream(histDb.getHistories()).iterator();

    // The predicates are rebuilt on every initialize, so edits to componentTypes or
    // excludedComponentTypes take effect on the next run. Between cleanup and initialize the
    // getters return null.
    componentTypeIncludedInModel = makeComponentPredicate();

    // Relations are filtered with the same component predicate that is applied to their endpoints.
    relationTypeIncludeInModel = makeRelationPredicate(componentTypeIncludedInModel);
  }

  @Override
  protected void cleanup()
  {
    if (cursor != null)
    {
      cursor.close();
      cursor = null;
    }
    hasNext = false;
    // Cleared so a stale filter is not reused after the run.
    componentTypeIncludedInModel = null;
    relationTypeIncludeInModel = null;
  }

  //endregion Lifecycle

  //region RichIterator methods

  @Override
  public boolean hasNext()
  {
    // Each call advances the underlying cursor or iterator, so two calls without next skip an
    // element.
    hasNext = false;
    if (!cursorDone)
    {
      try
      {
        // Loops until a component passes the type predicate. Non-component entities and
        // filtered-out components are counted as excluded and skipped.
        while (cursor.next()) {
          BIEntity nextEntity = (BIEntity)cursor.get();
          if (!(nextEntity instanceof BComponent)) 
          {
            numExcluded++;
            log.finest(() -> "Excluding (not a component) --> " + nextEntity.getType().toString());
            continue;
          }
          BComponent nextComponent = (BComponent)nextEntity;
          if (componentTypeIncludedInModel.test(nextComponent))
          {
            numIncluded++;
            hasNext = true;
            next = nextComponent;
            log.finest(() -> "Including --> " + next.toDebugString());
            break;
          }

          numExcluded++;
          log.finest(() -> "Excluding --> " + nextComponent.toDebugString());
        }
        // Reaching here without a match means the cursor is exhausted. The component phase ends
        // for good and history iteration begins.
        if (!hasNext) {
          cursorDone = true;
          // cursor exhausted, continue with the histories
          hasNextHistory();
        }
      }
      catch (CursorException e)
      {
        // A cursor failure ends the component phase rather than propagating.
        hasNext = false;
        cursorDone = true;
        hasNextHistory();
      }
    } else {
      hasNextHistory();
    }

    return hasNext;
  }

  private void hasNextHistory() {
    // Every history is a candidate; no cloud ID check is made here.
    while(historyIterator.hasNext()) {
      BIHistory nextHistory = historyIterator.next();
      BOrdList ordList = nextHistory.getConfig().getSource();
      if(!(ordList.isNull())) {
        // The last ord in the source list is taken as the history's source.
        BOrd source = ordList.get(ordList.size()-1);
        try {
          BObject sourceObj = source.get();
          // A history is dropped only when its source resolves to a component that matches the
          // history and either fails the type filter or carries the exclude tag. Unresolvable
          // sources fall through and are exported.
          if(sourceObj instanceof BComponent
                  && BComponentIdentityWorker.sourceMatch(sourceObj, nextHistory.getId())
                  && (!componentTypeIncludedInModel.test((BComponent)sourceObj) 
                    || CloudLinkTagUtil.entityExcludedFromModel.test((BComponent) sourceObj)))
          {
            numExcluded++;
            log.finest(() -> "Excluding history --> " + nextHistory.getId());
            continue;
          }
        } catch (NullOrdException | UnresolvedException | UnknownSchemeException | SyntaxException | InvalidOrdBaseException ex) {
          // unresolvable source, the history is exported anyway
        }
      }
      hasNext = true;
      // The history config is returned instead of the history. This fits the BComponent type of
      // next.
      next = nextHistory.getConfig();
      break;
    }
  }

  @Override
  public BComponent next()
  {
    // Throws unless the most recent hasNext call returned true.
    if (!hasNext)
    {
      throw new NoSuchElementException("No more elements are available or you did not first call hasNext().");
    }
    return next;
  }

  //endregion RichIterator methods

//region Include/exclude filters

  protected Predicate<BComponent> makeComponentPredicate()
  {
    BVector includedTypesVector = getComponentTypes();
    BVector excludedTypesVector = getExcludedComponentTypes();

    // With both lists empty every component passes, and no type specs are resolved.
    if (((includedTypesVector.getSlotCount() == 0) && (excludedTypesVector.getSlotCount() == 0)))
    {
      return c -> true;
    }
    // Type specs are resolved once here, not per component.
    List<Type> includedComponentTypes = Arrays.stream(
      CompUtil.getDescendants(includedTypesVector, BTypeSpec.class)).map(typeSpec ->
      typeSpec.getResolvedType())
      .collect(Collectors.toList());
    List<Type> excludedComponentTypes = Arrays.stream(
      CompUtil.getDescendants(excludedTypesVector, BTypeSpec.class)).map(typeSpec ->
      typeSpec.getResolvedType())
      .collect(Collectors.toList());
    return component -> {
      Type componentType = component.getType();
      // An empty include list admits every type; exclusion always wins. Example: include [A],
      // exclude [B] where B extends A. A component of type A passes. One of type B matches A but
      // also B, so it is rejected.
      return ((includedComponentTypes.isEmpty()
          || includedComponentTypes.stream().anyMatch(includedType -> componentType.is(includedType))) &&
        excludedComponentTypes.stream().noneMatch(excludedType -> componentType.is(excludedType)));
    };
  }

  protected Predicate<Relation> makeRelationPredicate(Predicate<BComponent> componentTypeIncludedInModel)
  {
    return r ->
    {
      Entity entity = r.getEndpoint();
      // Relations whose endpoint is not a component are always rejected.
      if (entity instanceof BComponent)
      {
        return componentTypeIncludedInModel.test(((BComponent)entity).asComponent());
      }
      return false;
    };
  }

  @Override
  public Predicate<BComponent> getComponentTypeIncludedInModel()
  {
    return componentTypeIncludedInModel;
  }

  @Override
  public Predicate<Relation> getRelationTypeIncludeInModel()
  {
    return relationTypeIncludeInModel;
  }

  //endregion Include/exclude filters

  //region Fields

  private static final Logger log = Logger.getLogger("cloudLink.model.exportPolicy"); 
  protected Cursor<BIEntity> cursor;

  protected boolean cursorDone;

  Iterator<BIHistory> historyIterator;
  
  protected int numExcluded;
  protected int numIncluded;
  protected boolean hasNext;
  protected BComponent next;

  protected Predicate<BComponent> componentTypeIncludedInModel;
  protected Predicate<Relation> relationTypeIncludeInModel;

  //endregion Fields

}
