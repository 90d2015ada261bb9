// Stand-in for the host framework (javax.baja.nre.annotations): kept at run time.
package javax.baja.nre.annotations;

import java.lang.annotation.*;


@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface NiagaraType
{
  AgentOn[] agent() default {};
  FileExt[] ext() default {};
}
