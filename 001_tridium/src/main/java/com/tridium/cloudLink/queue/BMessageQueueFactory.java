package com.tridium.cloudLink.queue;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Factory to create message queues.
 */
@NiagaraType
public class BMessageQueueFactory
  extends BComponent
{

  //region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  //@formatter:off

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMessageQueueFactory.class);

  //@formatter:on
  //endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public static enum StorageType { inMemory };

  /**
   * The queue is returned unparented and unstarted; the caller must mount it before use.
   */
  public static BAbstractMessageQueue create( StorageType type, long queueSize, int weight )
  {
    // Only the in-memory queue exists, so the storage type is not consulted.
    BAbstractMessageQueue queue = new BInMemoryMessageQueue();
    // The size is a byte budget compared with summed message lengths. The weight is stored as
    // given.
    queue.setQueueSize( queueSize );
    queue.setWeight( weight );

    return queue;
  }


}
