// Stand-in for the host framework (javax.baja.spy): writes a diagnostics page as text.
package javax.baja.spy;

import java.io.PrintWriter;
import java.io.Writer;

public class SpyWriter
  extends PrintWriter
{
  public SpyWriter(Writer out) { super(out, true); }

  public void startProps() {}
  public void startProps(String title) { println("== " + title); }
  public void endProps() { println(); }
  public void trTitle(Object title, int span) { println("-- " + title); }
  public void prop(Object name, Object value) { println(name + ": " + value); }
}
