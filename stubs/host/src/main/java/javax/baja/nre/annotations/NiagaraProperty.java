// Stand-in for the host framework (javax.baja.nre.annotations): kept at run time.
package javax.baja.nre.annotations;

import java.lang.annotation.*;

@Repeatable(NiagaraProperties.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface NiagaraProperty
{
  String name();
  String type();
  String defaultValue() default "";
  int flags() default 0;
  Facet[] facets() default {};
  boolean override() default false;
}
