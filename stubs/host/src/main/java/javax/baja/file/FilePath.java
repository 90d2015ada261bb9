// Stand-in for the host framework (javax.baja.file): the path of a file ord ("file:" query).
// "^" is the station home, "^name" a file in it, "^^name" a folder in it; "/..." a local path.
package javax.baja.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.naming.OrdQuery;
import javax.baja.sys.Sys;

public class FilePath
  extends OrdQuery
{
  public FilePath(String body)
  {
    super("file", body);
    String b = body.trim();
    if (b.startsWith("^"))
    {
      home = true;
      while (b.startsWith("^")) b = b.substring(1);
    }
    else
    {
      home = false;
    }
    for (String n : b.split("/")) if (!n.isEmpty()) names.add(n);
  }

  private FilePath(boolean home, List<String> names)
  {
    super("file", (home ? "^" : "/") + String.join("/", names));
    this.home = home;
    this.names.addAll(names);
  }

  /** The last name of the path ("" for the root). */
  public String getName() { return names.isEmpty() ? "" : names.get(names.size() - 1); }

  public String[] getNames() { return names.toArray(new String[0]); }

  public FilePath getParent()
  {
    if (names.isEmpty()) return null;
    return new FilePath(home, names.subList(0, names.size() - 1));
  }

  /** A path below this one: a name or a relative path "a/b". */
  public FilePath merge(String child)
  {
    List<String> out = new ArrayList<>(names);
    out.addAll(Arrays.asList(child.split("/")));
    out.removeIf(String::isEmpty);
    return new FilePath(home, out);
  }

  /** The local file this path names. */
  public File toLocalFile()
  {
    File f = home ? Sys.getStationHome() : new File("/");
    for (String n : names) f = new File(f, n);
    return f;
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof FilePath && ((FilePath)o).home == home && ((FilePath)o).names.equals(names);
  }

  @Override
  public int hashCode() { return names.hashCode() + (home ? 1 : 0); }

  private final boolean home;
  private final List<String> names = new ArrayList<>();
}
