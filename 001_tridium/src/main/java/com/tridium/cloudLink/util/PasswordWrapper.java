package com.tridium.cloudLink.util;

import javax.baja.security.BPassword;

/**
 * A secret value of connection information (a password or token), kept as a BPassword until it
 * is needed.
 */
public class PasswordWrapper
  implements IValueWrapper<BPassword>
{
  public PasswordWrapper(BPassword value)
  {
    this.value = value;
  }

  @Override
  public BPassword getValue()
  {
    return value;
  }

  /**
   * @return the text of the secret held by a PasswordWrapper, the string held by any other
   * wrapper, or null if there is no wrapper or no value
   */
  public static String getPasswordValue(IValueWrapper<?> wrapper)
  {
    if (wrapper instanceof PasswordWrapper)
    {
      BPassword password = ((PasswordWrapper)wrapper).getValue();
      return password == null ? null : password.getValue();
    }
    return StringWrapper.getString(wrapper);
  }

  private final BPassword value;
}
