// Stand-in for the host framework (javax.baja.nre.util): file and stream helpers.
package javax.baja.nre.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtil
{
  private FileUtil() {}

  /** Copies everything from in to out; closes neither. */
  public static void pipe(InputStream in, OutputStream out)
    throws IOException
  {
    in.transferTo(out);
  }
}
