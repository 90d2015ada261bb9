// Stand-in for the host framework (javax.baja.file): a file store on the local disk.
package javax.baja.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BLocalFileStore
  extends BObject
  implements BIFileStore
{
  public BLocalFileStore(BFileSystem space, FilePath path, File file)
  {
    this.space = space;
    this.path = path;
    this.file = file;
  }

  public File getLocalFile() { return file; }

  public FilePath getFilePath() { return path; }
  public BFileSystem getFileSpace() { return space; }
  public boolean exists() { return file.exists(); }
  public boolean isDirectory() { return file.isDirectory(); }
  public long getSize() { return file.length(); }

  public InputStream getInputStream() throws IOException { return new FileInputStream(file); }

  public OutputStream getOutputStream() throws IOException
  {
    File parent = file.getParentFile();
    if (parent != null) parent.mkdirs();
    return new FileOutputStream(file);
  }

  @Override
  public String toString() { return file.toString(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalFileStore.class);

  private final BFileSystem space;
  private final FilePath path;
  private final File file;
}
