// Stand-in for the host framework (javax.baja.rpc): the transports a remote call may come over.
package javax.baja.rpc;

public enum TransportType
{
  box,
  web
}
