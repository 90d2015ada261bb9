// Stand-in for the host framework (javax.baja.nre.annotations): kept at run time.
package javax.baja.nre.annotations;

import java.lang.annotation.*;

@Repeatable(NiagaraTopics.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface NiagaraTopic
{
  String name();
  String eventType() default "";
  int flags() default 0;
  Facet[] facets() default {};
  boolean override() default false;
}
