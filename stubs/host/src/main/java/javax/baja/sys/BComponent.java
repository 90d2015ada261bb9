// Stand-in for the host framework (javax.baja.sys): a component of the station tree, with
// dynamic slots, the start/stop lifecycle, actions invoked through their doXxx methods, topics
// fired along links, links and knobs, handles and ords, tags and relations.
package javax.baja.sys;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.category.BCategoryMask;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.security.BPermissions;
import javax.baja.tag.BIEntity;
import javax.baja.tag.Relations;
import javax.baja.tag.Tags;
import javax.baja.tag.TagDictionaryService;
import javax.baja.util.IFuture;

import com.tridium.sys.tag.ComponentRelations;
import com.tridium.sys.tag.EntityTags;

public class BComponent
  extends BComplex
  implements BIEntity, javax.baja.nav.BINavNode, BIPropertyContainer
{
  public BComponent() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponent.class);

  // region Tree

  public BComponent[] getChildComponents() { return getChildren(BComponent.class); }

  /** Every component below this one, depth first. */
  public <T> List<T> descendants(Class<T> cls)
  {
    List<T> out = new ArrayList<>();
    for (BComponent c : getChildComponents())
    {
      if (cls.isInstance(c)) out.add(cls.cast(c));
      out.addAll(c.descendants(cls));
    }
    return out;
  }

  public boolean isParentLegal(BComponent parent) { return true; }
  public boolean isChildLegal(BComponent child) { return true; }

  @Override
  public Property add(String name, BValue v, int flags, BFacets facets, Context cx)
  {
    if (v instanceof BComponent)
    {
      BComponent child = (BComponent)v;
      if (!child.isParentLegal(this))
        throw new IllegalParentException("baja", "IllegalParent", new Object[] { child.getType(), getType() });
      if (!isChildLegal(child))
        throw new IllegalChildException("baja", "IllegalChild", new Object[] { getType(), child.getType() });
      if (child instanceof javax.baja.util.BIRestrictedComponent)
        ((javax.baja.util.BIRestrictedComponent)child).checkParentForRestrictedComponent(this, cx);
    }
    return super.add(name, v, flags, facets, cx);
  }

  @Override
  void added0(Property p, Context cx)
  {
    BValue v = get(p);
    if (station != null)
    {
      if (v instanceof BComplex) mountValue(v);
      if (v instanceof BLink) ((BLink)v).activate(this);
      if (v instanceof BComponent && running) ((BComponent)v).startTree();
    }
    fwCall(3, p, cx, null, null);
  }

  @Override
  void removing0(Property p, BValue v, Context cx)
  {
    if (v instanceof BComponent)
    {
      BComponent c = (BComponent)v;
      if (c.running) c.stopTree();
      c.removeLinksOut();
      c.unmount();
    }
    if (v instanceof BLink) ((BLink)v).deactivate();
  }

  @Override
  void removed0(Property p, BValue v, Context cx) { fwCall(4, p, v, cx, null); }

  @Override
  void renamed0(Property p, String oldName, Context cx) { fwCall(5, p, oldName, cx, null); }

  @Override
  void valueReplaced(Property p, BValue old, BValue v, Context cx)
  {
    if (old instanceof BComponent && old != v)
    {
      BComponent c = (BComponent)old;
      if (c.running) c.stopTree();
      c.removeLinksOut();
      c.unmount();
    }
    if (station != null && v instanceof BComplex && old != v)
    {
      mountValue(v);
      if (v instanceof BComponent && running) ((BComponent)v).startTree();
    }
  }

  @Override
  void changed0(Property p, Context cx)
  {
    if (running) fwCall(2, p, cx, null, null);
    for (Knob k : knobs)
    {
      if (k.getSourceSlotName().equals(p.getName())) k.propagate(this, cx);
    }
    for (Subscriber s : subscribers) s.event(new BComponentEvent(BComponentEvent.PROPERTY_CHANGED, this, p, cx));
    super.changed0(p, cx);
  }

  // endregion

  // region Validation

  /** The validator of a set of the given properties, or null. */
  public IPropertyValidator getPropertyValidator(Property[] props, Context cx) { return null; }

  /** The validator of a set of the given property, or null. */
  public IPropertyValidator getPropertyValidator(Property prop, Context cx) { return null; }

  @Override
  void validate(Property p, BValue v, Context cx)
  {
    IPropertyValidator validator = getPropertyValidator(p, cx);
    if (validator == null) return;
    validator.validateSet(prop -> prop.getName().equals(p.getName()) ? v : get(prop), cx);
  }

  // endregion

  // region Mount, handles

  /** Puts this component and its subtree into a station, giving each a handle. */
  void mount(BComplex parent, Property prop, BStation s)
  {
    station = s;
    handle = s.register(this);
    for (BValue v : propertyValues()) if (v instanceof BComplex) mountValue(v);
  }

  private void mountValue(BValue v)
  {
    if (v instanceof BComponent) ((BComponent)v).mount(this, null, station);
    else if (v instanceof BComplex)
    {
      for (BComponent c : ((BComplex)v).getChildren(BComponent.class)) c.mount(this, null, station);
    }
  }

  /** As the host does, a component that leaves the station takes with it the links it is the source of. */
  private void removeLinksOut()
  {
    for (Knob k : knobs)
    {
      Property p = k.getLink().getPropertyInParent();
      if (p != null && k.getLink().getParent() == k.getTargetComponent()) k.getTargetComponent().remove(p);
    }
  }

  void unmount()
  {
    for (BComponent c : getChildComponents()) c.unmount();
    if (station != null) station.unregister(this);
    station = null;
  }

  private List<BValue> propertyValues()
  {
    List<BValue> out = new ArrayList<>();
    for (Property p : getPropertiesArray()) { BValue v = get(p); if (v != null) out.add(v); }
    return out;
  }

  public boolean isMounted() { return station != null; }
  public String getHandle() { return handle; }
  public BOrd getHandleOrd() { return handle == null ? null : BOrd.make("h:" + handle); }
  public BOrd getNavOrd() { SlotPath slot = getSlotPath(); return slot == null ? null : BOrd.make("station:|" + slot); }
  public BOrd getOrdInSession() { return getNavOrd(); }
  /**
   * Here this is the same station-relative ord as getNavOrd; in the host framework the absolute
   * ord also names the host and session in front of the station part.
   */
  public BOrd getAbsoluteOrd() { return getNavOrd(); }
  public java.util.Optional<BOrd> getOrdToEntity() { return java.util.Optional.ofNullable(getNavOrd()); }

  // endregion

  // region Lifecycle

  public boolean isRunning() { return running; }

  /** Marks a component that is not in the station tree running; its callbacks are the caller's. */
  public void start() { running = true; }

  /** Marks a component started by start() stopped. */
  public void stop() { running = false; }

  /** Starts this subtree: licence checks, serviceStarted, then started/descendantsStarted. */
  void startTree()
  {
    List<BAbstractService> services = new ArrayList<>();
    if (this instanceof BAbstractService) services.add((BAbstractService)this);
    services.addAll(descendants(BAbstractService.class));
    for (BAbstractService s : services) s.checkLicense();
    for (BAbstractService s : services) s.fwCall(15, null, null, null, null);
    start0();
    activateLinks();
    if (Sys.isStationStarted() && this != station)
    {
      fwStationStarted();
      for (BComponent c : descendants(BComponent.class)) c.fwStationStarted();
    }
  }

  void start0()
  {
    running = true;
    fwCall(11, null, null, null, null);
    for (BComponent c : getChildComponents()) c.start0();
    fwCall(13, null, null, null, null);
  }

  void activateLinks()
  {
    for (BLink l : getChildren(BLink.class)) l.activate(this);
    for (BComponent c : getChildComponents()) c.activateLinks();
  }

  void stopTree()
  {
    List<BAbstractService> services = new ArrayList<>();
    if (this instanceof BAbstractService) services.add((BAbstractService)this);
    services.addAll(descendants(BAbstractService.class));
    for (BAbstractService s : services) s.fwCall(16, null, null, null, null);
    stop0();
  }

  private void stop0()
  {
    for (BComponent c : getChildComponents()) c.stop0();
    fwCall(14, null, null, null, null);
    running = false;
    fwCall(12, null, null, null, null);
  }

  void fwStationStarted()
  {
    try { stationStarted(); }
    catch (Exception e) { log.log(Level.SEVERE, "stationStarted failed: " + getSlotPath(), e); }
  }

  /** Runs a framework callback, logging what it throws as the host does. */
  final void fwCall(int op, Object a, Object b, Object c, Object d)
  {
    try { fw(op, a, b, c, d); }
    catch (RuntimeException e) { log.log(Level.SEVERE, "Framework callback " + op + " failed: " + this.getSlotPath(), e); }
  }

  @Override
  public Object fw(int op, Object a, Object b, Object c, Object d)
  {
    try
    {
      switch (op)
      {
        case 2: changed((Property)a, (Context)b); break;
        case 3: added((Property)a, (Context)b); break;
        case 4: removed((Property)a, (BValue)b, (Context)c); break;
        case 5: renamed((Property)a, (String)b, (Context)c); break;
        case 11: started(); break;
        case 12: stopped(); break;
        case 13: descendantsStarted(); break;
        case 14: descendantsStopped(); break;
        case 15: if (this instanceof BAbstractService) ((BAbstractService)this).serviceStarted(); break;
        case 16: if (this instanceof BAbstractService) ((BAbstractService)this).serviceStopped(); break;
        default: break;
      }
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
    return null;
  }

  public void started() throws Exception {}
  public void stopped() throws Exception {}
  public void descendantsStarted() throws Exception {}
  public void descendantsStopped() throws Exception {}
  public void stationStarted() throws Exception {}
  public void changed(Property p, Context cx) {}
  public void added(Property p, Context cx) {}
  public void removed(Property p, BValue oldValue, Context cx) {}
  public void renamed(Property p, String oldName, Context cx) {}

  // endregion

  // region Actions and topics

  public BValue invoke(Action action, BValue arg) { return invoke(action, arg, null); }

  /** Runs the action's doXxx method; an ASYNC action is posted instead. */
  public BValue invoke(Action action, BValue arg, Context cx)
  {
    Slot s = getSlot(action.getName());
    Action a = s instanceof Action ? (Action)s : action;
    if ((getFlags(a) & Flags.ASYNC) != 0)
    {
      post(a, arg, cx);
      return null;
    }
    return doInvoke(a, arg, cx);
  }

  /** Posts an action to run asynchronously; the future completes with its result. */
  public IFuture post(Action action, BValue arg, Context cx)
  {
    Future<BValue> f = engine.submit(() -> doInvoke(action, arg, cx));
    return IFuture.of(f);
  }

  public BValue doInvoke(Action action, BValue arg, Context cx)
  {
    Method m = findActionMethod(action.getName());
    if (m == null) throw new IllegalArgumentException("No method for action " + action + " on " + getType());
    if (arg == null && action.getParameterDefault() != null && m.getParameterCount() > 0
      && BValue.class.isAssignableFrom(m.getParameterTypes()[0]))
    {
      arg = action.getParameterDefault().newCopy();
    }
    Object[] args = new Object[m.getParameterCount()];
    Class<?>[] types = m.getParameterTypes();
    for (int i = 0; i < args.length; i++)
    {
      args[i] = Context.class.isAssignableFrom(types[i]) ? cx : arg;
    }
    try
    {
      AccessController.doPrivileged((PrivilegedAction<Void>)() -> { m.setAccessible(true); return null; });
      Object r = m.invoke(this, args);
      return r instanceof BValue ? (BValue)r : null;
    }
    catch (InvocationTargetException e)
    {
      throw BComponent.<RuntimeException>sneaky(e.getCause());
    }
    catch (IllegalAccessException e)
    {
      throw new IllegalStateException(e);
    }
  }

  @SuppressWarnings("unchecked")
  private static <E extends Throwable> E sneaky(Throwable t) throws E { throw (E)t; }

  private Method findActionMethod(String name)
  {
    String mname = "do" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    for (Class<?> c = getClass(); c != null; c = c.getSuperclass())
    {
      Method best = null;
      for (Method m : c.getDeclaredMethods())
      {
        if (m.getName().equals(mname) && m.getParameterCount() <= 2 && !m.isBridge())
        {
          if (best == null || m.getParameterCount() > best.getParameterCount()) best = m;
        }
      }
      if (best != null) return best;
    }
    return null;
  }

  public BValue getActionParameterDefault(Action action)
  {
    BValue def = action.getParameterDefault();
    return def == null ? null : def.newCopy();
  }

  public void fire(Topic topic, BValue event, Context cx)
  {
    for (Knob k : knobs)
    {
      if (k.getSourceSlotName().equals(topic.getName())) k.fire(event, cx);
    }
    for (Subscriber s : subscribers) s.event(new BComponentEvent(BComponentEvent.TOPIC_FIRED, this, topic, cx));
  }

  // endregion

  // region Links

  public BLink[] getLinks() { return getChildren(BLink.class); }
  public Knob[] getKnobs() { return knobs.toArray(new Knob[0]); }

  public BLink makeLink(BComponent source, Slot sourceSlot, Slot targetSlot, Context cx)
  {
    return new BLink(source, sourceSlot, targetSlot);
  }

  public BLink linkTo(BComponent source, Slot sourceSlot, Slot targetSlot)
  {
    return linkTo(null, source, sourceSlot, targetSlot);
  }

  /** Adds a link from a source slot to a slot of this component. */
  public BLink linkTo(String name, BComponent source, Slot sourceSlot, Slot targetSlot)
  {
    BLink link = new BLink(source, sourceSlot, targetSlot);
    add(name == null ? "link?" : name, link);
    return link;
  }

  void addKnob(Knob k) { knobs.add(k); }
  void removeKnob(Knob k) { knobs.remove(k); }

  // endregion

  // region Subscription

  void subscribe(Subscriber s) { if (!subscribers.contains(s)) subscribers.add(s); }
  void unsubscribe(Subscriber s) { subscribers.remove(s); }
  public boolean isSubscribed() { return !subscribers.isEmpty(); }
  /**
   * Empty in this stub; in the host framework a lease keeps the component subscribed for a while.
   */
  public void lease() {}

  // endregion

  // region Tags, security, agents

  public Tags tags() { return new EntityTags(this); }
  public Relations relations() { return new ComponentRelations(this); }

  public TagDictionaryService getTagDictionaryService()
  {
    return (TagDictionaryService)Sys.findService(TagDictionaryService.TYPE).orElse(null);
  }

  public BPermissions getPermissions(Context cx)
  {
    if (cx == null || cx.getUser() == null) return BPermissions.all;
    return cx.getUser().getPermissionsFor(this);
  }

  /**
   * This stub always returns BCategoryMask.NULL, whereas the host framework returns the categories
   * assigned to the component.
   */
  public BCategoryMask getCategoryMask() { return BCategoryMask.NULL; }
  public BCategoryMask getAppliedCategoryMask() { return getCategoryMask(); }


  // endregion

  public void spy(javax.baja.spy.SpyWriter out) throws Exception
  {
    out.startProps();
    out.trTitle(getType().toString(), 2);
    out.prop("running", isRunning());
    for (Property p : getPropertiesArray()) out.prop(p.getName(), get(p));
    out.endProps();
  }

  @Override
  public String toString(Context cx)
  {
    return getDisplayName(cx);
  }

  private static final Logger log = Logger.getLogger("sys.component");
  private static final ExecutorService engine = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "Station:Engine");
    t.setDaemon(true);
    return t;
  });

  volatile BStation station;
  volatile boolean running;
  String handle;
  private final List<Knob> knobs = new CopyOnWriteArrayList<>();
  private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
}
