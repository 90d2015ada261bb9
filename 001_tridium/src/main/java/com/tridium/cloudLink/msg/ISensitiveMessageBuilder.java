package com.tridium.cloudLink.msg;

/**
 * A message builder whose message carries secrets (tokens, passwords). The caller loads them,
 * in a privileged block, right before each toMessage call; the builder drops them once the
 * message is built.
 */
public interface ISensitiveMessageBuilder
  extends IMessageBuilder
{
  void loadSensitives();
}
