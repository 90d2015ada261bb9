// Stand-in for the host framework (javax.baja.naming): an ord, a list of "scheme:body" queries
// joined by '|', resolved one after the other. station:, local:, slot:, h: and file: resolve
// here; other schemes resolve through the OrdScheme classes named in SCHEMES.
package javax.baja.naming;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BStation;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BOrd
  extends BSimple
{
  public static final BOrd NULL = new BOrd("null");
  public static final BOrd DEFAULT = NULL;

  public static BOrd make(String s)
  {
    if (s == null || s.isEmpty() || s.equals("null")) return NULL;
    return new BOrd(s);
  }

  public static BOrd make(BOrd base, BOrd child)
  {
    if (base == null || base.isNull()) return child;
    if (child == null || child.isNull()) return base;
    return new BOrd(base.ord + "|" + child.ord);
  }

  public static BOrd make(BOrd base, String child) { return make(base, make(child)); }

  private BOrd(String ord) { this.ord = ord; }

  public boolean isNull() { return this == NULL || ord.equals("null"); }

  public OrdQuery[] parse()
  {
    List<OrdQuery> out = new ArrayList<>();
    for (String part : ord.split("\\|"))
    {
      int i = part.indexOf(':');
      if (i < 0) throw new SyntaxException("Invalid ord: " + ord);
      String scheme = part.substring(0, i).trim();
      String body = part.substring(i + 1);
      out.add(scheme.equals("file") ? new javax.baja.file.FilePath(body) : new OrdQuery(scheme, body));
    }
    return out.toArray(new OrdQuery[0]);
  }

  public OrdTarget resolve() { return resolve(null, null); }
  public OrdTarget resolve(BObject base) { return resolve(base, null); }

  public OrdTarget resolve(BObject base, Context cx)
  {
    if (isNull()) throw new NullOrdException("null ord");
    OrdTarget target = new OrdTarget(base == null ? Sys.getStation() : base, cx);
    for (OrdQuery q : parse())
    {
      target = resolve(target, q, cx);
      if (target == null || target.get() == null) throw new UnresolvedException("Cannot resolve " + ord);
    }
    return target;
  }

  public BObject get() { return resolve().get(); }
  public BObject get(BObject base) { return resolve(base).get(); }
  public BObject get(BObject base, Context cx) { return resolve(base, cx).get(); }

  private static OrdTarget resolve(OrdTarget base, OrdQuery q, Context cx)
  {
    String scheme = q.getScheme();
    String body = q.getBody();
    switch (scheme)
    {
      // In this stub, local: and ip: both give the station itself. In the host framework, local:
      // gives the local host and ip: gives a host by address, and station: is still needed after
      // either of them to reach the station.
      case "local":
      case "ip":
        return new OrdTarget(Sys.getStation(), cx);
      case "station":
        return new OrdTarget(Sys.getStation(), cx);
      case "h":
      {
        BStation s = Sys.getStation();
        return new OrdTarget(s == null ? null : s.getComponentByHandle(body), cx);
      }
      case "slot":
        return new OrdTarget(resolveSlot(base.get(), body), cx);
      default:
        String cls = SCHEMES.get(scheme);
        if (cls == null) throw new UnknownSchemeException(scheme);
        try
        {
          OrdScheme s = (OrdScheme)Class.forName(cls).getDeclaredConstructor().newInstance();
          return s.resolve(base, q);
        }
        catch (ReflectiveOperationException e)
        {
          throw new UnknownSchemeException(scheme);
        }
    }
  }

  private static BObject resolveSlot(BObject base, String path)
  {
    BObject cur = base;
    if (cur == null) cur = Sys.getStation();
    // an absolute path starts at the root of the base's tree (the station, or a decoded document)
    if (path.startsWith("/"))
    {
      while (cur instanceof BComplex && ((BComplex)cur).getParent() != null) cur = ((BComplex)cur).getParent();
    }
    for (String name : path.split("/"))
    {
      if (name.isEmpty()) continue;
      if (name.equals("..")) { cur = ((BComplex)cur).getParent(); continue; }
      if (!(cur instanceof BComplex)) return null;
      cur = ((BComplex)cur).get(name);
      if (cur == null) return null;
    }
    return cur;
  }

  /** OrdScheme classes by scheme name, for the schemes not resolved here. */
  static final Map<String, String> SCHEMES = Map.of(
    "file", "javax.baja.file.FileScheme",
    "neql", "javax.baja.query.NeqlScheme",
    "bql", "javax.baja.query.BqlScheme",
    "history", "javax.baja.history.HistoryScheme",
    "module", "javax.baja.naming.ModuleScheme");

  @Override
  public String encodeToString() { return ord; }

  @Override
  public BObject decodeFromString(String s) { return make(s); }

  @Override
  public String toString() { return ord; }

  @Override
  public boolean equals(Object o) { return o instanceof BOrd && ((BOrd)o).ord.equals(ord); }

  @Override
  public int hashCode() { return ord.hashCode(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrd.class);

  private final String ord;
}
