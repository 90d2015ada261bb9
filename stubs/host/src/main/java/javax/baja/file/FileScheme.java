// Stand-in for the host framework (javax.baja.file): the "file:" ord scheme; resolves to the file
// of the station's file space ("file:^name" under the station home).
package javax.baja.file;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdScheme;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BObject;

public class FileScheme
  implements OrdScheme
{
  public FileScheme() {}

  /** The query of a "file:" body. */
  public static FilePath parse(String body) { return new FilePath(body); }

  @Override
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    FilePath path = query instanceof FilePath ? (FilePath)query : parse(query.getBody());
    BIFile file = BFileSystem.INSTANCE.findFile(path);
    return new OrdTarget((BObject)file, base == null ? null : base.getContext());
  }
}
