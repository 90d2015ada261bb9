// Stand-in for the host framework (javax.baja.tag): a tag or relation id, "dictionary:name".
package javax.baja.tag;

import java.util.Objects;

public final class Id
{
  public static Id newId(String qname)
  {
    int i = qname.indexOf(':');
    return i < 0 ? new Id("", qname) : new Id(qname.substring(0, i), qname.substring(i + 1));
  }

  public static Id newId(String dictionary, String name) { return new Id(dictionary, name); }

  private Id(String dictionary, String name)
  {
    this.dictionary = dictionary;
    this.name = name;
  }

  public String getDictionary() { return dictionary; }
  public String getName() { return name; }
  public String getQName() { return dictionary.isEmpty() ? name : dictionary + ":" + name; }

  @Override
  public boolean equals(Object o) { return o instanceof Id && ((Id)o).getQName().equals(getQName()); }

  @Override
  public int hashCode() { return Objects.hash(dictionary, name); }

  @Override
  public String toString() { return getQName(); }

  private final String dictionary;
  private final String name;
}
