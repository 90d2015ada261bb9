// Stand-in for the host framework (javax.baja.tag): something that has tags and relations.
package javax.baja.tag;

import java.util.Optional;

import javax.baja.naming.BOrd;

public interface Entity
{
  Tags tags();
  Relations relations();
  Optional<BOrd> getOrdToEntity();
}
