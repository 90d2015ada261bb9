// Stand-in for the host framework (javax.baja.rpc): marks a method that remote clients may call.
package javax.baja.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NiagaraRpc
{
  String permissions() default "";
  boolean isSecure() default false;
  Transport[] transports() default {};
}
