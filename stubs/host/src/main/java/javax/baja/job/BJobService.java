// Stand-in for the host framework (javax.baja.job): the station's job service. A submitted job is
// kept under the service (transient) and run on its own thread.
package javax.baja.job;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BJobService
  extends BAbstractService
{
  public BJobService() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobService.class);

  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  public static BJobService getService() { return (BJobService)Sys.getService(TYPE); }

  /** Mounts the job under this service, starts it on a new thread and returns its ord. */
  public BOrd submit(BJob job, Context cx)
  {
    if (job.getParent() == null) add(null, job, Flags.TRANSIENT, null, cx);
    Thread t = new Thread(() -> job.runJob(cx), "Job:" + job.getName());
    t.setDaemon(true);
    t.start();
    BOrd ord = job.getNavOrd();
    return ord != null ? ord : job.getHandleOrd();
  }
}
