// Stand-in for the host framework (javax.baja.file): where a file's bytes are kept.
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIFileStore
  extends BInterface
{
  FilePath getFilePath();
  BFileSystem getFileSpace();
  boolean exists();
  boolean isDirectory();
  long getSize();
  InputStream getInputStream() throws IOException;
  OutputStream getOutputStream() throws IOException;

  Type TYPE = Sys.loadType(BIFileStore.class);
}
