// The start: does the host's part - builds a station on the host stand-in, installs the
// security manager as the host does, starts the station and takes typed commands.
package example;

import java.io.File;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;

import javax.baja.sys.BStation;
import javax.baja.sys.Sys;

public final class Main
{
  private Main() {}

  public static void main(String[] args) throws Exception
  {
    File home = new File(System.getProperty("station.home", "target/station"));
    installSecurityManager();
    BStation station = StationBuilder.build();
    Sys.startStation(station, home);
    StationBuilder.trustCloud();
    System.out.println("Station started in " + home.getAbsolutePath());
    new Console(System.out).run();
    Sys.stopStation();
    System.exit(0);
  }

  /** The host runs its stations under a security manager; this policy grants the station's code everything. */
  public static void installSecurityManager()
  {
    Policy.setPolicy(new Policy()
    {
      @Override
      public PermissionCollection getPermissions(CodeSource cs)
      {
        Permissions p = new Permissions();
        p.add(new AllPermission());
        return p;
      }
    });
    System.setSecurityManager(new SecurityManager());
  }
}
