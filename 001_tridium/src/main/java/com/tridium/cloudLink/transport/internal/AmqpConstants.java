package com.tridium.cloudLink.transport.internal;

/**
 * Values that describe the client's platform in the client-version property of the links.
 */
final class AmqpConstants {

  private AmqpConstants() {
  }

  static final String JAVA_RUNTIME = System.getProperty("java.version");
  static final String OPERATING_SYSTEM = System.getProperty("os.name");
  static final String PROCESSOR_ARCHITECTURE = System.getProperty("os.arch");
}
