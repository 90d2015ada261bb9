/*
 * Callback interface that signals the start of new id assignment.
 */
package com.tridium.cloudLink.objectIdentity;

public interface IIdentityManagementCallbacks
{

  public void beginNewIds();


}
