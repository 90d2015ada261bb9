// Stand-in for the host framework (javax.baja.job): a job whose work is its run method; it ends
// as success when run returns, canceled when canceled, failed when run throws.
package javax.baja.job;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BSimpleJob
  extends BJob
{
  public BSimpleJob() {}

  public abstract void run(Context cx)
    throws Exception;

  @Override
  public void doRun(Context cx)
    throws Exception
  {
    run(cx);
    if (getJobState().isRunning()) success();
    else if (getJobState().isCanceling()) canceled();
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSimpleJob.class);
}
