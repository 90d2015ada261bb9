/*
 * Lets callers read the system GUID from any Forge channel config.
 */
package com.tridium.cloudLink.forge.channel;

public interface IForgeChannelConfig
{
  String getSystemGuid();
}
