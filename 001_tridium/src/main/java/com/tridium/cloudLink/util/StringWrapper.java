package com.tridium.cloudLink.util;

/**
 * A plain string value of connection information.
 */
public class StringWrapper
  implements IValueWrapper<String>
{
  public StringWrapper(String value)
  {
    this.value = value;
  }

  @Override
  public String getValue()
  {
    return value;
  }

  /**
   * @return the string held by the wrapper, or null if there is no wrapper or no value
   */
  public static String getString(IValueWrapper<?> wrapper)
  {
    if (wrapper == null || wrapper.getValue() == null)
    {
      return null;
    }
    return wrapper.getValue().toString();
  }

  private final String value;
}
