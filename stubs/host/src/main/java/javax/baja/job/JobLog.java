// Stand-in for the host framework (javax.baja.job): a job's log. Items are kept in memory and
// written to java.util.logging ("job").
package javax.baja.job;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.util.Lexicon;

public class JobLog
{
  public JobLog(String jobName) { this.jobName = jobName; }

  public void message(Object msg) { add("message", String.valueOf(msg), null); }

  /** A lexicon text (module, key); a first argument that is no module name is a text. */
  public void message(String module, String key) { add("message", text(module, key, null), null); }

  public void message(String module, String key, Object args) { add("message", text(module, key, args), null); }

  public void success(String msg) { add("success", msg, null); }
  public void failed(String msg) { add("failed", msg, null); }
  public void failed(String msg, Throwable cause) { add("failed", msg, cause); }
  public void endSuccess(String msg) { add("success", msg, null); }
  public void endFailed(String msg) { add("failed", msg, null); }
  public void endFailed(String msg, Throwable cause) { add("failed", msg, cause); }

  /** The items so far, one line each: time, kind, text. */
  public synchronized String[] getItems() { return items.toArray(new String[0]); }

  private static String text(String module, String key, Object args)
  {
    if (module == null || !module.matches("\\w+"))
    {
      return module + (key == null ? "" : " " + key) + (args == null ? "" : " " + args);
    }
    Object[] a = args == null ? new Object[0] : args instanceof Object[] ? (Object[])args : new Object[] { args };
    return Lexicon.make(module).getText(key, a);
  }

  private void add(String kind, String msg, Throwable cause)
  {
    synchronized (this)
    {
      items.add(LocalDateTime.now() + " " + kind + " " + msg + (cause == null ? "" : " (" + cause + ")"));
    }
    log.log("failed".equals(kind) ? Level.WARNING : Level.INFO, jobName + ": " + msg, cause);
  }

  private static final Logger log = Logger.getLogger("job");
  private final String jobName;
  private final List<String> items = new ArrayList<>();
}
