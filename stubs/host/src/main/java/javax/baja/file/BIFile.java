// Stand-in for the host framework (javax.baja.file): a file of the station's file space.
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIFile
  extends BINavNode
{
  BIFileStore getStore();
  FilePath getFilePath();
  BFileSystem getFileSpace();
  InputStream getInputStream() throws IOException;
  OutputStream getOutputStream() throws IOException;
  void delete() throws IOException;

  /** The file's ord, "file:^path" for a file under the station home. */
  default BOrd getOrdInSession() { return BOrd.make(getFilePath().toString()); }

  @Override
  default BOrd getNavOrd() { return getOrdInSession(); }

  Type TYPE = Sys.loadType(BIFile.class);
}
