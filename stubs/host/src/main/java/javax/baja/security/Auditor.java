// Stand-in for the host framework (javax.baja.security): receives audit events.
package javax.baja.security;

public interface Auditor
{
  void audit(AuditEvent event);
}
