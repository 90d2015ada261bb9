package com.tridium.cloudLink.forge.msg;

import java.io.IOException;

/**
 * Writes one kind of station entity (component, history config) into a Forge model file.
 */
public interface IForgeModelEntitySerializer<T>
{
  /**
   * Write the entity. An entity that does not belong in the model is skipped.
   */
  void serialize(T entity)
    throws IOException;
}
