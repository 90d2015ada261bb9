// Stand-in for the host framework (javax.baja.file): a file holding data, on a file store.
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDataFile
  extends BObject
  implements BIFile
{
  public BDataFile() {}

  public BDataFile(BIFileStore store) { this.store = store; }

  public BIFileStore getStore() { return store; }
  public FilePath getFilePath() { return store.getFilePath(); }
  public BFileSystem getFileSpace() { return store.getFileSpace(); }
  public String getFileName() { return getFilePath().getName(); }
  public long getSize() { return store.getSize(); }
  public String getMimeType() { return "application/octet-stream"; }

  public InputStream getInputStream() throws IOException { return store.getInputStream(); }
  public OutputStream getOutputStream() throws IOException { return store.getOutputStream(); }

  public void delete() throws IOException
  {
    if (store instanceof BLocalFileStore) Files.deleteIfExists(((BLocalFileStore)store).getLocalFile().toPath());
    else throw new IOException("Cannot delete " + getFilePath());
  }

  @Override
  public String toString() { return getFilePath().toString(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataFile.class);

  private BIFileStore store;
}
