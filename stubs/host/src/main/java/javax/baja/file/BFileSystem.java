// Stand-in for the host framework (javax.baja.file): the station's local file space. Finds and
// makes files; a file whose extension is registered is an instance of its registered type.
package javax.baja.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFileSystem
  extends BObject
{
  public static final BFileSystem INSTANCE = new BFileSystem();

  private BFileSystem() {}

  /** The file at a path, or null when there is none. */
  public BIFile findFile(FilePath path)
  {
    File f = path.toLocalFile();
    return f.exists() ? makeFileObject(path, f) : null;
  }

  /** The file at a path, made empty (with its folders) when there is none. */
  public BIFile makeFile(FilePath path)
    throws IOException
  {
    File f = path.toLocalFile();
    if (!f.exists())
    {
      File parent = f.getParentFile();
      if (parent != null) Files.createDirectories(parent.toPath());
      Files.createFile(f.toPath());
    }
    return makeFileObject(path, f);
  }

  /** The folder at a path, made (with its parents) when there is none. */
  public BIFile makeDir(FilePath path)
    throws IOException
  {
    File f = path.toLocalFile();
    Files.createDirectories(f.toPath());
    return makeFileObject(path, f);
  }

  /** Moves a file to a path where there is no file yet. */
  public void move(FilePath from, FilePath to)
    throws IOException
  {
    File dest = to.toLocalFile();
    if (dest.exists()) throw new IOException("File exists: " + to);
    Files.move(from.toLocalFile().toPath(), dest.toPath());
  }

  public void delete(FilePath path)
    throws IOException
  {
    Files.deleteIfExists(path.toLocalFile().toPath());
  }

  private BIFile makeFileObject(FilePath path, File f)
  {
    BLocalFileStore store = new BLocalFileStore(this, path, f);
    String name = f.getName();
    int dot = name.lastIndexOf('.');
    if (!f.isDirectory() && dot >= 0)
    {
      TypeInfo ti = Sys.getRegistry().getFileTypeForExtension(name.substring(dot + 1).toLowerCase());
      if (ti != null)
      {
        try
        {
          return (BIFile)ti.getType().getTypeClass().getConstructor(BIFileStore.class).newInstance(store);
        }
        catch (ReflectiveOperationException | ClassCastException e)
        {
          // not a file type with a store constructor: a plain data file
        }
      }
    }
    return new BDataFile(store);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileSystem.class);
}
