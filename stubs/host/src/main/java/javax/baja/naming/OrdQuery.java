// Stand-in for the host framework (javax.baja.naming): one "scheme:body" part of an ord.
package javax.baja.naming;

public class OrdQuery
{
  public OrdQuery(String scheme, String body)
  {
    this.scheme = scheme;
    this.body = body;
  }

  public String getScheme() { return scheme; }
  public String getBody() { return body; }

  @Override
  public String toString() { return scheme + ":" + body; }

  private final String scheme;
  private final String body;
}
