package com.tridium.cloudLink.util;

/**
 * Called once the cloud connection service is ready (started, or right away if it already is).
 */
@FunctionalInterface
public interface ICCSReady
{
  void onCCSReady();
}
