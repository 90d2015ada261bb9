// Stand-in for the host framework (javax.baja.util): the pending result of a posted action.
package javax.baja.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.baja.sys.BValue;

public interface IFuture
{
  BValue get() throws InterruptedException, ExecutionException;
  boolean isDone();

  static IFuture of(Future<BValue> f)
  {
    return new IFuture()
    {
      @Override
      public BValue get() throws InterruptedException, ExecutionException { return f.get(); }

      @Override
      public boolean isDone() { return f.isDone(); }
    };
  }
}
