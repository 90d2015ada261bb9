package com.tridium.cloudLink.ux.file.view;

import com.tridium.cloudLink.ux.BCloudLinkJsBuild;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.BIOffline;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

/**
 * JavaScript view for encrypted distribution files.
 *
 */
@NiagaraType(
  agent = @AgentOn(
    types = "cloudLink:EncryptedDistributionFile",
    requiredPermissions = "R"
  )
)
@NiagaraSingleton
public final class BEncryptedDistributionView extends BSingleton implements BIJavaScript, BIFormFactorMax, BIOffline
{

  /**
   * Private so the INSTANCE field below stays the only instance, as the singleton annotation
   * expects.
   */
  private BEncryptedDistributionView()
  {
  }

  /**
   * Every context gets the same shared JsInfo; cx is not consulted.
   */
  public JsInfo getJsInfo(Context cx) { return JS_INFO; }
  /**
   * Built once at class load. The module ord names the script that renders this view, and the
   * build type ties it to the cloudLink JavaScript build.
   */
  private static final JsInfo JS_INFO =
        JsInfo.make(BOrd.make("module://cloudLink/rc/file/view/EncryptedDistributionView.js"),
          BCloudLinkJsBuild.TYPE);

//region Singleton
  /**
   * This singleton instance.
   */
  public static final BEncryptedDistributionView INSTANCE = new BEncryptedDistributionView();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEncryptedDistributionView.class);
//endregion Singleton
}
