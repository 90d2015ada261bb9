package com.tridium.cloudLink.provisioning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The cloudLink part of a provisioning manifest: the authenticators, transports, channels and
 * other components to install in (or update on) the cloud connection service, each in manifest
 * order.
 */
public class CloudLinkConfiguration
{
  public CloudLinkConfiguration()
  {
  }

  public void addAuthenticator(ComponentConfiguration authenticator)
  {
    authenticators.add(authenticator);
  }

  public void addTransport(ComponentConfiguration transport)
  {
    transports.add(transport);
  }

  public void addChannel(ComponentConfiguration channel)
  {
    channels.add(channel);
  }

  public void addComponent(ComponentConfiguration component)
  {
    components.add(component);
  }

  public List<ComponentConfiguration> getAuthenticators()
  {
    return Collections.unmodifiableList(authenticators);
  }

  public List<ComponentConfiguration> getTransports()
  {
    return Collections.unmodifiableList(transports);
  }

  public List<ComponentConfiguration> getChannels()
  {
    return Collections.unmodifiableList(channels);
  }

  /**
   * Components that go directly under the cloud connection service; empty when the manifest has
   * none.
   */
  public List<ComponentConfiguration> getComponents()
  {
    return Collections.unmodifiableList(components);
  }

  private final List<ComponentConfiguration> authenticators = new ArrayList<>();
  private final List<ComponentConfiguration> transports = new ArrayList<>();
  private final List<ComponentConfiguration> channels = new ArrayList<>();
  private final List<ComponentConfiguration> components = new ArrayList<>();
}
