// Stand-in for the host framework (com.tridium.nd): a remote station of the Niagara network. The
// "remote station" is this device's own subtree: remote ords ("station:|slot:/...", neql and bql
// queries) resolve below this device, history queries against this station's history database.
package com.tridium.nd;

import java.util.ArrayList;
import java.util.List;

import javax.baja.driver.BDevice;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

import com.tridium.fox.sys.BFoxClientConnection;

public class BNiagaraStation
  extends BDevice
{
  /** The station's address, e.g. "ip:127.0.0.1|fox:". */
  public static final Property address = newProperty(0, BOrd.NULL, null);
  public BOrd getAddress() { return (BOrd)get(address); }
  public void setAddress(BOrd v) { set(address, v, null); }

  public static final Property hostModel = newProperty(Flags.READONLY, "", null);
  public String getHostModel() { return getString(hostModel); }

  public static final Property hostModelVersion = newProperty(Flags.READONLY, "", null);
  public String getHostModelVersion() { return getString(hostModelVersion); }

  public static final Property version = newProperty(Flags.READONLY, "", null);
  public String getVersion() { return getString(version); }

  public static final Property points = newProperty(0, new BPointDeviceExt(), null);
  public BPointDeviceExt getPoints() { return (BPointDeviceExt)get(points); }

  /** The folder of the remote station's history imports. */
  public static final Property histories = newProperty(0, new BFolder(), null);
  public BFolder getHistories() { return (BFolder)get(histories); }

  public static final Property clientConnection = newProperty(Flags.TRANSIENT, new BFoxClientConnection(), null);
  public BFoxClientConnection getClientConnection() { return (BFoxClientConnection)get(clientConnection); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraStation.class);

  /** The remote station's host and version are this host's. */
  @Override
  public void started() throws Exception
  {
    super.started();
    setString(hostModel, System.getProperty("os.name", ""), null);
    setString(hostModelVersion, System.getProperty("os.version", ""), null);
    setString(version, Sys.getBajaVersion(), null);
  }

  /** The host named by the address. */
  public RemoteHost getRemoteHost()
  {
    OrdQuery[] q = getAddress().parse();
    return new RemoteHost(q.length > 0 && q[0].getScheme().equals("ip") ? q[0].getBody() : "");
  }

  /**
   * Resolves an ord of the remote station: history ords against this station, other ords with
   * "station:" dropped and slot paths taken from this device.
   */
  public BObject resolveRemote(BOrd ord, Context cx)
  {
    OrdQuery[] qs = ord.parse();
    for (OrdQuery q : qs)
    {
      if (q.getScheme().equals("history")) return ord.get(Sys.getStation(), cx);
    }
    List<String> parts = new ArrayList<>();
    for (OrdQuery q : qs)
    {
      String s = q.getScheme();
      if (s.equals("station") || s.equals("local") || s.equals("ip") || s.equals("fox") || s.equals("foxs")) continue;
      if (s.equals("slot") && q.getBody().startsWith("/"))
      {
        String rel = q.getBody().substring(1);
        if (!rel.isEmpty()) parts.add("slot:" + rel);
        continue;
      }
      parts.add(q.toString());
    }
    return parts.isEmpty() ? this : BOrd.make(String.join("|", parts)).get(this, cx);
  }

  /** A remote host's name. */
  public static final class RemoteHost
  {
    RemoteHost(String hostname) { this.hostname = hostname; }

    public String getHostname() { return hostname; }

    @Override
    public String toString() { return hostname; }

    private final String hostname;
  }
}
