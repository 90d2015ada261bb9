// Stand-in for the host framework (com.tridium.nd): the network of remote stations. Its stations
// answer from their own subtree in this station (no remote connection is made).
package com.tridium.nd;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNiagaraNetwork
  extends BDeviceNetwork
{
  /** Whether tags fetched from remote points are kept as tags of their proxy points. */
  public static final Property persistFetchedTags = newProperty(0, false, null);
  public boolean getPersistFetchedTags() { return getBoolean(persistFetchedTags); }
  public void setPersistFetchedTags(boolean v) { setBoolean(persistFetchedTags, v, null); }

  /** The tags proxy points fetch from their remote points, separated by ';'. */
  public static final Property tagsToFetch = newProperty(0, "n:history", null);
  public String getTagsToFetch() { return getString(tagsToFetch); }
  public void setTagsToFetch(String v) { setString(tagsToFetch, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraNetwork.class);
}
