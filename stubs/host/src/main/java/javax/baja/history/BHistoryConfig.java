// Stand-in for the host framework (javax.baja.history): the configuration of a history (id,
// source, record type, time zone, capacity, ...).
package javax.baja.history;

import javax.baja.naming.BOrdList;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BTypeSpec;

/**
 * Holds a history's settings as component properties; unlike the framework's config, which keeps a
 * BCapacity object and a separate full policy, capacity here is a plain int record count.
 */
public class BHistoryConfig
  extends BComponent
{
  public static final Property id = newProperty(0, BHistoryId.NULL, null);
  public BHistoryId getId() { return (BHistoryId)get(id); }
  public void setId(BHistoryId v) { set(id, v, null); }

  public static final Property source = newProperty(0, BOrdList.NULL, null);
  public BOrdList getSource() { return (BOrdList)get(source); }
  public void setSource(BOrdList v) { set(source, v, null); }

  public static final Property sourceHandle = newProperty(0, "", null);
  public String getSourceHandle() { return getString(sourceHandle); }
  public void setSourceHandle(String v) { setString(sourceHandle, v, null); }

  public static final Property historyName = newProperty(0, "", null);
  public String getHistoryName() { return getString(historyName); }
  public void setHistoryName(String v) { setString(historyName, v, null); }

  public static final Property timeZone = newProperty(0, BTimeZone.UTC, null);
  public BTimeZone getTimeZone() { return (BTimeZone)get(timeZone); }
  public void setTimeZone(BTimeZone v) { set(timeZone, v, null); }

  public static final Property recordType = newProperty(0, BTypeSpec.NULL, null);
  public BTypeSpec getRecordType() { return (BTypeSpec)get(recordType); }
  public void setRecordType(BTypeSpec v) { set(recordType, v, null); }

  public static final Property systemTags = newProperty(0, "", null);
  public String getSystemTags() { return getString(systemTags); }
  public void setSystemTags(String v) { setString(systemTags, v, null); }

  public static final Property valueFacets = newProperty(0, BFacets.NULL, null);
  public BFacets getValueFacets() { return (BFacets)get(valueFacets); }
  public void setValueFacets(BFacets v) { set(valueFacets, v, null); }

  /** The most records the history keeps, the oldest rolling off as new ones come; 0 keeps all. */
  public static final Property capacity = newProperty(0, 0, null);
  public int getCapacity() { return getInt(capacity); }
  public void setCapacity(int v) { setInt(capacity, v, null); }

  public BHistoryConfig() {}

  public BHistoryConfig(BHistoryId id, BTypeSpec recordType)
  {
    setId(id);
    setRecordType(recordType);
    setHistoryName(id.getHistoryName());
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryConfig.class);
}
