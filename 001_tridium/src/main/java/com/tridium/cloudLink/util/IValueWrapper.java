package com.tridium.cloudLink.util;

/**
 * Wraps one value of an authenticator's connection information, so that secrets can travel in
 * the same map as plain strings without being turned into strings.
 */
public interface IValueWrapper<T>
{
  T getValue();
}
