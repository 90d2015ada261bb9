// Stand-in for the host framework (com.tridium.fox.sys): the connection of a remote station
// (BNiagaraStation) with its channels. Nothing goes over a network: the data channel answers from
// the station device's own subtree.
package com.tridium.fox.sys;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.fox.sys.data.BDataChannel;

public class BFoxClientConnection
  extends BComponent
{
  public static final Property data = newProperty(0, new BDataChannel(), null);
  public BDataChannel getData() { return (BDataChannel)get(data); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxClientConnection.class);

  /** Something that uses the connection while it is engaged. */
  public interface Interest {}

  /** Opens the connection for an interest; the local stand-in is always open. */
  public void engageNoRetry(Interest interest) {}

  /** Releases the connection for an interest; the local stand-in stays open. */
  public void disengage(Interest interest) {}

  public Channels getChannels() { return new Channels(); }

  /** The channels of the connection, by name. */
  public final class Channels
  {
    /** The channel of this name if it is of the type, else null. */
    public BValue get(String name, Type type)
    {
      BValue v = BFoxClientConnection.this.get(name);
      return v != null && v.getType().is(type) ? v : null;
    }
  }
}
