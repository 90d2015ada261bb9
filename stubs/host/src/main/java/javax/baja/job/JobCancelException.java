// Stand-in for the host framework (javax.baja.job): thrown in a job to end it as canceled.
package javax.baja.job;

public class JobCancelException
  extends RuntimeException
{
  public JobCancelException() {}
  public JobCancelException(String msg) { super(msg); }
}
