// Stand-in for the host framework (javax.baja.nre.annotations): kept at run time.
package javax.baja.nre.annotations;

import java.lang.annotation.*;


@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface FileExt
{
  String name();
}
