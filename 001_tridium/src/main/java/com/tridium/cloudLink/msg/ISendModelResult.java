package com.tridium.cloudLink.msg;

/**
 * Result of sending model entities; its content is platform specific.
 */
public interface ISendModelResult
{
}
