/*
 * Plugs Niagara proxy extensions into the shared proxy point tag helper. registerSelf registers
 * fetchRemoteTagsTask under the class name of every concrete BNiagaraProxyExt type in the
 * registry. Each call then splits the extension's semicolon-separated tag list and has the
 * extension fetch those tags.
 */
package com.tridium.clUtilsNiagara.util;

import com.tridium.clUtils.util.BProxyPointTagsHelper;
import com.tridium.nd.point.BNiagaraProxyExt;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.baja.driver.point.BProxyExt;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Remote tag loader for BNiagaraProxyExt.
 */
@NiagaraType
@NiagaraSingleton
public class BNiagaraProxyPointTagsHelper extends BProxyPointTagsHelper {

  public static final BNiagaraProxyPointTagsHelper INSTANCE = new BNiagaraProxyPointTagsHelper();

  /**
   * @return the type of this helper
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraProxyPointTagsHelper.class);

  // ------------------------------------------------------------------------------
  // Task
  // ------------------------------------------------------------------------------

  public Map<String, String> fetchRemoteTagsTask(BProxyExt proxyExt, Context cx) {
    // If not Niagara, abort right away
    if (!(proxyExt instanceof BNiagaraProxyExt)) {
      // Proxy extensions of other drivers get an empty immutable map, with no remote call.
      return Collections.emptyMap();
    }
    BNiagaraProxyExt niagaraProxyExt = (BNiagaraProxyExt)proxyExt;
    String tagsToFetch = niagaraProxyExt.tagsToFetch();
    // "a;b" becomes ["a", "b"]; an empty string becomes a one-element list holding the empty
    // string.
    List<String> tagsToFetchList = Arrays.asList(tagsToFetch.split(";"));
    return niagaraProxyExt.fetchRemoteTags(tagsToFetchList, cx);
  }

  protected void registerSelf() {
    // getConcreteTypes includes concrete subtypes, so each of them is mapped to the same task.
    TypeInfo[] proxyExtInfos = Sys.getRegistry().getConcreteTypes(BNiagaraProxyExt.TYPE.getTypeInfo());
    for (TypeInfo proxyExtInfo : proxyExtInfos) {
      BProxyPointTagsHelper.registerHelper(proxyExtInfo.getTypeClassName(), this::fetchRemoteTagsTask);
    }
  }

}
