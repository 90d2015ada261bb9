// Stand-in for the host framework (javax.baja.rpc): a transport a remote call is offered on.
package javax.baja.rpc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Transport
{
  TransportType type();
}
