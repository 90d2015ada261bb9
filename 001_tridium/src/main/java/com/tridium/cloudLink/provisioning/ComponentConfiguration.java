package com.tridium.cloudLink.provisioning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One slot of a provisioning manifest: its name, the module and type name of its value, the
 * encoded facets and flags of the slot (null when the manifest gives none), the value of a simple
 * type as read from the manifest, and the configurations of the child slots of a complex type.
 */
public class ComponentConfiguration
{
  public ComponentConfiguration(String name, String module, String type, String facets, String flags, Object value)
  {
    this.name = name;
    this.module = module;
    this.type = type;
    this.facets = facets;
    this.flags = flags;
    this.value = value;
  }

  public void addProperty(ComponentConfiguration property)
  {
    properties.add(property);
  }

  public String getName()
  {
    return name;
  }

  public String getModule()
  {
    return module;
  }

  public String getType()
  {
    return type;
  }

  public String getFacets()
  {
    return facets;
  }

  public String getFlags()
  {
    return flags;
  }

  public Object getValue()
  {
    return value;
  }

  public List<ComponentConfiguration> getProperties()
  {
    return Collections.unmodifiableList(properties);
  }

  private final String name;
  private final String module;
  private final String type;
  private final String facets;
  private final String flags;
  private final Object value;
  private final List<ComponentConfiguration> properties = new ArrayList<>();
}
