// Stand-in for the host framework (javax.baja.naming): "module://<module>/<path>" resolves a
// module's resource file; a palette (".palette", a value document) resolves to its component tree.
package javax.baja.naming;

import java.io.IOException;
import java.io.InputStream;

import javax.baja.io.ValueDocDecoder;

public class ModuleScheme
  implements OrdScheme
{
  @Override
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    String path = query.getBody();
    while (path.startsWith("/")) path = path.substring(1);
    if (!path.endsWith(".palette")) throw new UnresolvedException("Not a palette: module:" + query.getBody());
    InputStream in = ModuleScheme.class.getClassLoader().getResourceAsStream(path);
    if (in == null) throw new UnresolvedException("No module file: module:" + query.getBody());
    try (ValueDocDecoder d = new ValueDocDecoder(in))
    {
      return new OrdTarget(d.decodeDocument(), base.getContext());
    }
    catch (IOException e)
    {
      throw new UnresolvedException("Cannot read module:" + query.getBody(), e);
    }
  }
}
