// Stand-in for the host framework (javax.baja.tag): a tag, an id with a value.
package javax.baja.tag;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BMarker;

public final class Tag
{
  public Tag(Id id, BIDataValue value)
  {
    this.id = id;
    this.value = value == null ? BMarker.MARKER : value;
  }

  public Tag(String qname, BIDataValue value) { this(Id.newId(qname), value); }

  public static Tag newTag(String qname) { return new Tag(qname, BMarker.MARKER); }

  public Id getId() { return id; }
  public BIDataValue getValue() { return value; }

  @Override
  public boolean equals(Object o) { return o instanceof Tag && ((Tag)o).id.equals(id) && ((Tag)o).value.equals(value); }

  @Override
  public int hashCode() { return id.hashCode(); }

  @Override
  public String toString() { return id + "=" + value; }

  private final Id id;
  private final BIDataValue value;
}
