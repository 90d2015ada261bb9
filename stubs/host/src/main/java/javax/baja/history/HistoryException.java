// Stand-in for the host framework (javax.baja.history): a history operation failed.
package javax.baja.history;

public class HistoryException
  extends RuntimeException
{
  public HistoryException(String msg) { super(msg); }
  public HistoryException(String msg, Throwable cause) { super(msg, cause); }
}
