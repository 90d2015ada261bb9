// Stand-in for the host framework (javax.baja.sys): receives the events of the components it
// subscribes to.
package javax.baja.sys;

public class Subscriber
{
  public Subscriber() {}

  public interface Listener
  {
    void event(BComponentEvent event);
  }

  public static Subscriber make(Listener l)
  {
    return new Subscriber()
    {
      @Override
      public void event(BComponentEvent event) { l.event(event); }
    };
  }

  public void subscribe(BComponent c) { c.subscribe(this); }
  public void unsubscribe(BComponent c) { c.unsubscribe(this); }
  public void event(BComponentEvent event) {}
}
