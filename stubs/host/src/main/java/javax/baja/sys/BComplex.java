// Stand-in for the host framework (javax.baja.sys): an object made of slots. Frozen slots come
// from the type; dynamic properties are added at run time. Values are looked up by slot name.
package javax.baja.sys;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import javax.baja.naming.SlotPath;

public abstract class BComplex
  extends BValue
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComplex.class);

  // region Slot factories

  protected static Property newProperty(int flags, BValue def, BFacets facets) { return new Property(flags, def, facets); }
  protected static Property newProperty(int flags, BValue def) { return new Property(flags, def, null); }
  protected static Property newProperty(int flags, boolean def, BFacets facets) { return new Property(flags, BBoolean.make(def), facets); }
  protected static Property newProperty(int flags, int def, BFacets facets) { return new Property(flags, BInteger.make(def), facets); }
  protected static Property newProperty(int flags, long def, BFacets facets) { return new Property(flags, BLong.make(def), facets); }
  protected static Property newProperty(int flags, float def, BFacets facets) { return new Property(flags, BFloat.make(def), facets); }
  protected static Property newProperty(int flags, double def, BFacets facets) { return new Property(flags, BDouble.make(def), facets); }
  protected static Property newProperty(int flags, String def, BFacets facets) { return new Property(flags, BString.make(def), facets); }
  protected static Action newAction(int flags, BFacets facets) { return new Action(flags, null, facets); }
  protected static Action newAction(int flags, BValue parameterDefault, BFacets facets) { return new Action(flags, parameterDefault, facets); }
  protected static Topic newTopic(int flags, BFacets facets) { return new Topic(flags, facets); }

  // endregion

  // region Slot table

  static final class Entry
  {
    Entry(Slot slot, BValue value, int flags, BFacets facets)
    {
      this.slot = slot;
      this.value = value;
      this.flags = flags;
      this.facets = facets;
    }

    Slot slot;
    BValue value;
    int flags;
    BFacets facets;
  }

  final synchronized List<Entry> entries()
  {
    if (entries != null) return entries;
    Type t = getType();
    boolean complete = t != null;
    if (t == null)
    {
      for (Class<?> c = getClass(); t == null && c != null; c = c.getSuperclass()) t = Sys.typeOf(c);
    }
    List<Entry> list = new ArrayList<>();
    for (Slot s : t.getSlots())
    {
      BValue v = null;
      if (s instanceof Property)
      {
        BValue def = ((Property)s).def;
        v = def == null ? null : def.newCopy();
        if (v instanceof BComplex) ((BComplex)v).setParent(this, (Property)s);
      }
      list.add(new Entry(s, v, s.flags, s.facets));
    }
    if (complete && t.slotsCollected()) entries = list;
    return list;
  }

  final synchronized Entry entry(String name)
  {
    if (name == null) return null;
    for (Entry e : entries()) if (name.equals(e.slot.name)) return e;
    return null;
  }

  final Entry entry(Slot slot)
  {
    if (slot == null) return null;
    // a slot declared after its class's TYPE is named when the type's slots are first collected
    if (slot.name == null) entries();
    return entry(slot.name);
  }

  final Entry propertyEntry(Property p)
  {
    Entry e = entry(p);
    if (e == null || !(e.slot instanceof Property))
      throw new IllegalArgumentException("No property " + p + " on " + getType());
    return e;
  }

  void setParent(BComplex parent, Property prop)
  {
    this.parent = parent;
    this.propInParent = prop;
  }

  // endregion

  // region Slots

  public Slot getSlot(String name)
  {
    Entry e = entry(name);
    return e == null ? null : e.slot;
  }

  public Property getProperty(String name)
  {
    Slot s = getSlot(name);
    return s instanceof Property ? (Property)s : null;
  }

  public Action getAction(String name)
  {
    Slot s = getSlot(name);
    return s instanceof Action ? (Action)s : null;
  }

  public Topic getTopic(String name)
  {
    Slot s = getSlot(name);
    return s instanceof Topic ? (Topic)s : null;
  }

  public synchronized Slot[] getSlotsArray()
  {
    return entries().stream().map(e -> e.slot).toArray(Slot[]::new);
  }

  public synchronized Property[] getPropertiesArray()
  {
    return entries().stream().map(e -> e.slot).filter(s -> s instanceof Property).toArray(Property[]::new);
  }

  public synchronized Property[] getDynamicPropertiesArray()
  {
    return entries().stream().map(e -> e.slot).filter(s -> s instanceof Property && s.dynamic).toArray(Property[]::new);
  }

  public synchronized Property[] getFrozenPropertiesArray()
  {
    return entries().stream().map(e -> e.slot).filter(s -> s instanceof Property && !s.dynamic).toArray(Property[]::new);
  }

  public synchronized Action[] getActionsArray()
  {
    return entries().stream().map(e -> e.slot).filter(s -> s instanceof Action).toArray(Action[]::new);
  }

  public synchronized Topic[] getTopicsArray()
  {
    return entries().stream().map(e -> e.slot).filter(s -> s instanceof Topic).toArray(Topic[]::new);
  }

  public SlotCursor<Slot> getSlots() { return new SlotCursor<>(this, getSlotsArray()); }
  public SlotCursor<Property> getProperties() { return new SlotCursor<>(this, getPropertiesArray()); }
  public SlotCursor<Action> getActions() { return new SlotCursor<>(this, getActionsArray()); }
  public SlotCursor<Topic> getTopics() { return new SlotCursor<>(this, getTopicsArray()); }

  public int getSlotCount() { return entries().size(); }
  public int getPropertyCount() { return getPropertiesArray().length; }

  public int getFlags(Slot slot)
  {
    Entry e = entry(slot);
    return e == null ? 0 : e.flags;
  }

  public void setFlags(Slot slot, int flags) { setFlags(slot, flags, null); }

  public void setFlags(Slot slot, int flags, Context cx)
  {
    Entry e = entry(slot);
    if (e == null) throw new IllegalArgumentException("No slot " + slot + " on " + getType());
    // Unlike the host framework, which also reports a flag change to the component's flagsChanged
    // callback and its subscribers, this stub only stores the new flags and ignores the context.
    e.flags = flags;
  }

  public BFacets getSlotFacets(Slot slot)
  {
    Entry e = entry(slot);
    return e == null ? BFacets.NULL : e.facets;
  }

  public void setFacets(Slot slot, BFacets facets) { setFacets(slot, facets, null); }

  public void setFacets(Slot slot, BFacets facets, Context cx)
  {
    Entry e = entry(slot);
    if (e == null) throw new IllegalArgumentException("No slot " + slot + " on " + getType());
    // Unlike the host framework, which also reports a facets change to the component's
    // facetsChanged callback and its subscribers, this stub only stores the facets and ignores the
    // context.
    e.facets = facets == null ? BFacets.NULL : facets;
  }

  /** The property values that are instances of a class, in slot order. */
  @SuppressWarnings("unchecked")
  public <T> T[] getChildren(Class<T> cls)
  {
    List<T> out = new ArrayList<>();
    for (Entry e : new ArrayList<>(entries()))
    {
      if (e.slot instanceof Property && cls.isInstance(e.value)) out.add((T)e.value);
    }
    return out.toArray((T[])Array.newInstance(cls, out.size()));
  }

  // endregion

  // region Get

  public BValue get(Property p) { return propertyEntry(p).value; }

  public BValue get(String name)
  {
    Entry e = entry(name);
    return e == null || !(e.slot instanceof Property) ? null : e.value;
  }

  public int getInt(Property p) { return ((BNumber)get(p)).getInt(); }
  public long getLong(Property p) { return ((BNumber)get(p)).getLong(); }
  public float getFloat(Property p) { return ((BNumber)get(p)).getFloat(); }
  public double getDouble(Property p) { return ((BNumber)get(p)).getDouble(); }
  public boolean getBoolean(Property p) { return ((BBoolean)get(p)).getBoolean(); }
  public String getString(Property p) { return get(p).toString(); }

  // endregion

  // region Set

  public void set(Property p, BValue v) { set(p, v, null); }
  public void set(String name, BValue v) { set(name, v, null); }

  public void set(String name, BValue v, Context cx)
  {
    Property p = getProperty(name);
    if (p == null) throw new IllegalArgumentException("No property " + name + " on " + getType());
    set(p, v, cx);
  }

  public void set(Property p, BValue v, Context cx)
  {
    if (v == null) throw new NullPointerException("Cannot set " + p + " to null");
    Entry e = propertyEntry(p);
    validate((Property)e.slot, v, cx);
    BValue old;
    synchronized (this)
    {
      old = e.value;
      // an equal simple value changes nothing: no change event
      if (old instanceof BSimple && old.equals(v)) return;
      if (v instanceof BComplex)
      {
        BComplex c = (BComplex)v;
        if (c.parent != null && c.parent != this) v = c = (BComplex)c.newCopy();
        c.setParent(this, (Property)e.slot);
      }
      e.value = v;
      if (e.slot.isDynamic()) ((Property)e.slot).valueType = v.getType();
    }
    if (old instanceof BComplex && old != v) ((BComplex)old).setParent(null, null);
    valueReplaced((Property)e.slot, old, v, cx);
    changed0((Property)e.slot, cx);
  }

  public void setInt(Property p, int v, Context cx) { set(p, BInteger.make(v), cx); }
  public void setLong(Property p, long v, Context cx) { set(p, BLong.make(v), cx); }
  public void setFloat(Property p, float v, Context cx) { set(p, BFloat.make(v), cx); }
  public void setDouble(Property p, double v, Context cx) { set(p, BDouble.make(v), cx); }
  public void setBoolean(Property p, boolean v, Context cx) { set(p, BBoolean.make(v), cx); }
  public void setString(Property p, String v, Context cx) { set(p, BString.make(v), cx); }

  /** Hook for components: refuses a proposed value by throwing. */
  void validate(Property p, BValue v, Context cx) {}

  /** Hook for components: a property's value was replaced. */
  void valueReplaced(Property p, BValue old, BValue v, Context cx) {}

  /** A property of this complex changed: a struct tells the complex that holds it. */
  void changed0(Property p, Context cx)
  {
    if (parent != null && propInParent != null) parent.changed0(propInParent, cx);
  }

  // endregion

  // region Dynamic slots

  public Property add(String name, BValue v) { return add(name, v, 0, null, null); }
  public Property add(String name, BValue v, int flags) { return add(name, v, flags, null, null); }
  public Property add(String name, BValue v, Context cx) { return add(name, v, 0, null, cx); }
  public Property add(String name, BValue v, int flags, Context cx) { return add(name, v, flags, null, cx); }
  public Property add(String name, BValue v, int flags, BFacets facets) { return add(name, v, flags, facets, null); }

  public Property add(String name, BValue v, int flags, BFacets facets, Context cx)
  {
    // Unlike the host framework, which rejects a name that is not a valid slot name, this stub
    // checks only for null values and duplicates, so any string can become a slot name.
    if (v == null) throw new NullPointerException("Cannot add null value");
    Property p;
    synchronized (this)
    {
      name = uniqueName(name, v);
      if (v instanceof BComplex && ((BComplex)v).parent != null) v = v.newCopy();
      p = new Property(flags, null, facets);
      p.name = name;
      p.dynamic = true;
      p.valueType = v.getType();
      p.declaringType = getType();
      entries().add(new Entry(p, v, flags, facets == null ? BFacets.NULL : facets));
      if (v instanceof BComplex) ((BComplex)v).setParent(this, p);
    }
    added0(p, cx);
    return p;
  }

  private String uniqueName(String name, BValue v)
  {
    if (name == null) name = SlotPath.escape(Character.toLowerCase(v.getType().getTypeName().charAt(0)) + v.getType().getTypeName().substring(1)) + "?";
    if (name.endsWith("?"))
    {
      String base = name.substring(0, name.length() - 1);
      name = base;
      for (int i = 1; entry(name) != null; i++) name = base + i;
    }
    if (entry(name) != null) throw new IllegalArgumentException("Duplicate slot name: " + name);
    return name;
  }

  /** Hook for components: a dynamic property was added. */
  void added0(Property p, Context cx) {}

  public void remove(String name) { remove(name, null); }

  public void remove(String name, Context cx)
  {
    Slot s = getSlot(name);
    if (s instanceof Property) remove((Property)s, cx);
  }

  public void remove(Property p) { remove(p, null); }

  public void remove(Property p, Context cx)
  {
    Entry e = entry(p);
    if (e == null) return;
    if (!e.slot.dynamic) throw new IllegalArgumentException("Cannot remove frozen slot " + p);
    removing0((Property)e.slot, e.value, cx);
    synchronized (this)
    {
      entries().remove(e);
    }
    if (e.value instanceof BComplex) ((BComplex)e.value).setParent(null, null);
    removed0((Property)e.slot, e.value, cx);
  }

  public void remove(BValue child) { remove(child, null); }

  public void remove(BValue child, Context cx)
  {
    for (Entry e : new ArrayList<>(entries()))
    {
      if (e.value == child) { remove((Property)e.slot, cx); return; }
    }
  }

  void removing0(Property p, BValue v, Context cx) {}
  void removed0(Property p, BValue v, Context cx) {}

  public void rename(Property p, String newName) { rename(p, newName, null); }

  public void rename(Property p, String newName, Context cx)
  {
    Entry e = entry(p);
    // This stub does not check that the new name is a valid slot name, unlike the host framework;
    // only duplicates are refused.
    if (e == null || !e.slot.dynamic) throw new IllegalArgumentException("Cannot rename " + p);
    String oldName = e.slot.name;
    synchronized (this)
    {
      if (entry(newName) != null) throw new IllegalArgumentException("Duplicate slot name: " + newName);
      e.slot.name = newName;
    }
    renamed0((Property)e.slot, oldName, cx);
  }

  void renamed0(Property p, String oldName, Context cx) {}

  /** Moves the dynamic properties into this order. */
  public synchronized void reorder(Property[] order)
  {
    // Unlike the host framework, which refuses an order that does not list exactly the dynamic
    // properties, this stub checks nothing: a property that is not found adds a null entry, and a
    // frozen property listed here moves to the end.
    List<Entry> dyn = new ArrayList<>();
    for (Property p : order) dyn.add(entry(p));
    entries().removeAll(dyn);
    entries().addAll(dyn);
  }

  // endregion

  // region Tree

  public BComplex getParent() { return parent; }
  public Property getPropertyInParent() { return propInParent; }
  public String getName() { return propInParent == null ? null : propInParent.getName(); }

  public String getDisplayName(Context cx)
  {
    String n = getName();
    return n == null ? getType().getTypeName() : SlotPath.unescape(n);
  }

  public String getDisplayName(Slot slot, Context cx)
  {
    // Unlike the host framework, which can take a slot's display name from its facets or the
    // module lexicon, this stub ignores the context and only unescapes the slot name.
    return slot == null ? null : SlotPath.unescape(slot.getName());
  }

  public BComponent getParentComponent()
  {
    for (BComplex p = parent; p != null; p = p.parent) if (p instanceof BComponent) return (BComponent)p;
    return null;
  }

  /** The slot path from the station root, e.g. "slot:/Services/AlarmService". */
  public SlotPath getSlotPath()
  {
    List<String> names = new ArrayList<>();
    BComplex c = this;
    while (c.parent != null)
    {
      names.add(0, c.propInParent.getName());
      c = c.parent;
    }
    if (!(c instanceof BStation)) return null;
    return new SlotPath("slot", names.toArray(new String[0]));
  }

  public boolean isStruct() { return !(this instanceof BComponent); }

  // endregion

  // region Copy

  @Override
  public BValue newCopy() { return newCopy(false); }

  @Override
  public BValue newCopy(boolean exact)
  {
    BComplex copy = (BComplex)getType().getInstance();
    copyInto(copy);
    return copy;
  }

  void copyInto(BComplex copy)
  {
    for (Entry e : new ArrayList<>(entries()))
    {
      if (!(e.slot instanceof Property))
      {
        Entry ce = copy.entry(e.slot.name);
        if (ce != null) { ce.flags = e.flags; ce.facets = e.facets; }
        continue;
      }
      BValue v = e.value == null ? null : e.value.newCopy();
      if (e.slot.dynamic)
      {
        if (v != null) copy.add(e.slot.name, v, e.flags, e.facets, null);
      }
      else
      {
        Entry ce = copy.entry(e.slot.name);
        if (ce == null) continue;
        if (v instanceof BComplex) ((BComplex)v).setParent(copy, (Property)ce.slot);
        ce.value = v;
        ce.flags = e.flags;
        ce.facets = e.facets;
      }
    }
  }

  @Override
  public boolean equivalent(Object o)
  {
    if (this == o) return true;
    if (o == null || o.getClass() != getClass()) return false;
    BComplex c = (BComplex)o;
    Property[] a = getPropertiesArray();
    Property[] b = c.getPropertiesArray();
    if (a.length != b.length) return false;
    for (int i = 0; i < a.length; i++)
    {
      if (!a[i].getName().equals(b[i].getName())) return false;
      BValue x = get(a[i]);
      BValue y = c.get(b[i]);
      if (x == null ? y != null : !x.equivalent(y)) return false;
    }
    return true;
  }

  // endregion

  // region Framework

  /** Framework callback: 2 changed, 11/12 started/stopped, 13/14 descendants started/stopped,
   * 15/16 service started/stopped. */
  public Object fw(int op, Object a, Object b, Object c, Object d) { return null; }

  @Override
  public String toString(Context cx)
  {
    return getType().getTypeName();
  }

  @Override
  public String toString() { return toString(null); }

  // endregion

  private List<Entry> entries;
  BComplex parent;
  Property propInParent;
}
