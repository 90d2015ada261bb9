// Stand-in for the host framework (javax.baja.web): the station's web service - its HTTPS port,
// the key store alias of its server certificate and its web server.
package javax.baja.web;

import javax.baja.security.BCertificateAliasAndPassword;
import javax.baja.security.BPassword;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BWebService
  extends BAbstractService
{
  public static final Property httpsPort = newProperty(0, new BServerPort(), null);
  public static final Property mainCertAliasAndPassword = newProperty(0, new BCertificateAliasAndPassword("default", BPassword.DEFAULT), null);
  public static final Property webServer = newProperty(0, new BWebServer(), null);

  public BServerPort getHttpsPort() { return (BServerPort)get(httpsPort); }
  public void setHttpsPort(BServerPort v) { set(httpsPort, v, null); }
  public BCertificateAliasAndPassword getMainCertAliasAndPassword() { return (BCertificateAliasAndPassword)get(mainCertAliasAndPassword); }
  public void setMainCertAliasAndPassword(BCertificateAliasAndPassword v) { set(mainCertAliasAndPassword, v, null); }
  public BWebServer getWebServer() { return (BWebServer)get(webServer); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebService.class);

  public BWebService() {}

  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }
}
