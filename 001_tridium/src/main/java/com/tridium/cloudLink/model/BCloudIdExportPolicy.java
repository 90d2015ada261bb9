/*
 * Iterates the station's cloud-ID-tagged, non-excluded entities and then its cloud-ID histories,
 * for export to the model. initialize() runs the query, snapshots the history list and looks up
 * the cloud ID manager. cleanup() closes the query cursor. hasNext() moves forward one element and
 * caches it, and next() only returns that cached element, so each next() must follow a hasNext()
 * that returned true. started() links the manager's newCloudIdsAssigned topic to this policy's
 * execute action.
 */
package com.tridium.cloudLink.model;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.channel.BModelChannel;
import com.tridium.cloudLink.objectIdentity.BCloudIdManager;
import com.tridium.cloudLink.objectIdentity.BComponentIdentityWorker;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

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
import javax.baja.sys.Cursor;
import javax.baja.sys.CursorException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.BIEntity;
import javax.baja.tag.Relation;

/**
 * Export policy that retrieves all components and histories that have a cloud ID assigned. This export policy
 * ignores the inclusion policy filters and only uses the exclude tag to filter out components.
 */
@NiagaraType
@NiagaraProperty(
  name = "scope",
  type = "BOrd",
  defaultValue = "BOrd.make(\"station:|slot:/\")",
  flags = 5
)
public class BCloudIdExportPolicy
  extends BModelExportPolicy
{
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

  //region Type

  @Override
  public Type getType() 
  { 
    return TYPE; 
  }
  
  public static final Type TYPE = Sys.loadType(BCloudIdExportPolicy.class);

  //endregion Type

  //region Fields

  protected Cursor<BIEntity> cursor;

  /**
   * Set once the query cursor runs out or throws; from then on hasNext() only advances the history
   * iterator.
   */
  protected boolean cursorDone;

  Iterator<BIHistory> historyIterator;

  /**
   * Result of the last hasNext() call; next() throws unless it is true.
   */
  protected boolean hasNext;

  /**
   * The element found by the last successful hasNext(): either a query entity or a history's
   * config.
   */
  protected BIEntity next;
  
  /**
   * Null when there is no channel or no connection service; in that case hasNextHistory() returns
   * at once and no histories are exported.
   */
  protected BCloudIdManager manager;

  //endregion Fields

  //region Lifecycle

  @Override
  public void started()
    throws Exception
  {
    super.started();
    BModelChannel channel = getChannel();
    if (channel != null)
    {
      channel.getConnectionService().ifPresent(ccs -> linkTo(ccs.getCloudIdManager(),
        BCloudIdManager.newCloudIdsAssigned, BAbstractDescriptor.execute));
    }
  }

  @Override
  protected void initialize()
  {
    // Matches entities that carry the cloudId tag and do not carry the excluded tag.
    BOrd queryOrd = BOrd.make("neql:nc:cloudId and not nc:excluded");
    // The query runs against whatever the scope ord resolves to in the station; by default that is
    // the root slot.
    BQueryResult result = (BQueryResult)queryOrd.get(getScope().get(Sys.getStation()));
    cursor = result.cursor();
    cursorDone = false;

    BHistoryService histSvc = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase histDb = histSvc.getDatabase();
    // The history array is captured here, so histories created during the run are not seen.
    historyIterator = Arrays.stream(histDb.getHistories()).iterator();

    final BModelChannel channel = getChannel();
    if (channel != null)
      manager = (BCloudIdManager) channel.getConnectionService().map(c -> c.getCloudIdManager()).orElse(null);
  }

  @Override
  protected void cleanup()
  {
    // Nulling the cursor lets a second cleanup() skip the close. Clearing hasNext makes next()
    // throw until hasNext() runs again.
    if (cursor != null)
    {
      cursor.close();
      cursor = null;
    }
    hasNext = false;
  }

  //endregion Lifecycle

  //region Include/exclude filters

  @Override
  public Predicate<BComponent> getComponentTypeIncludedInModel()
  {
    // Inclusion rests on the cloud ID tag alone; no component type filtering applies.
    return component -> CloudLinkTagUtil.getCloudId(component).isPresent();
  }

  @Override
  public Predicate<Relation> getRelationTypeIncludeInModel()
  {
    return relation -> relation.getEndpoint().tags().contains(CloudLinkConstants.CLOUD_ID);
  }

  //endregion Include/exclude filters

  //region RichIterator methods

  @Override
  public boolean hasNext()
  {
    // Cleared first so that, if no element is found, false is returned and next() throws.
    hasNext = false;
    if (!cursorDone)
    {
      try
      {
        // Each query result is returned as is; this method filters nothing further from the
        // cursor.
        if (cursor.next()) {
          BIEntity nextEntity = (BIEntity)cursor.get();
          hasNext = true;
          next = nextEntity;
        }
        else 
        {
          // Exhaustion and a cursor error both hand over to the histories within the same call, so
          // the caller sees one unbroken sequence.
          cursorDone = true;
          // cursor exhausted, continue with the histories
          hasNextHistory();
        }
      }
      catch (CursorException e)
      {
        cursorDone = true;
        hasNextHistory();
      }
    } else {
      hasNextHistory();
    }

    return hasNext;
  }

  @Override
  public Object next()
  {
    // Does not advance, so two calls without a hasNext() in between return the same element.
    if (!hasNext)
    {
      throw new NoSuchElementException("No more elements are available or you did not first call hasNext().");
    }
    return next;
  }

  /**
   * Scans forward to the first qualifying history and caches its config in next; if none
   * qualifies, hasNext stays false.
   */
  private void hasNextHistory() {
    if(manager == null)
      return;
    
    while(historyIterator.hasNext()) {
      BIHistory nextHistory = historyIterator.next();
      // Histories the manager has no cloud ID for are skipped.
      if (!manager.getHistoryCloudId(nextHistory.getId()).isPresent()) {
        continue;
      }
      BOrdList ordList = nextHistory.getConfig().getSource();
      if(!(ordList.isNull())) {
        // The last ord in the source list is taken as the history's source.
        BOrd source = ordList.get(ordList.size()-1);
        try {
          BObject sourceObj = source.get();
          // A history is dropped only when its source matches the history id and is an entity that
          // is tagged excluded.
          if(BComponentIdentityWorker.sourceMatch(sourceObj, nextHistory.getId()) 
                  && sourceObj instanceof BIEntity
                  && CloudLinkTagUtil.entityExcludedFromModel.test((BIEntity)sourceObj))
            continue;
        } catch (NullOrdException | UnresolvedException | UnknownSchemeException | SyntaxException | InvalidOrdBaseException ex) {
          // unresolvable source, the history is exported anyway
        }
      }
      hasNext = true;
      next = nextHistory.getConfig();
      break;
    }
  }
  //endregion RichIterator methods

}
