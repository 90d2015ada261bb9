// Stand-in for the host framework (javax.baja.web.js): a view rendered by a JavaScript module.
package javax.baja.web.js;

import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIJavaScript
  extends BInterface
{
  Type TYPE = Sys.loadType(BIJavaScript.class);

  JsInfo getJsInfo(Context cx);
}
