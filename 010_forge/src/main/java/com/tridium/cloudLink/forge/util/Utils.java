package com.tridium.cloudLink.forge.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.sys.BDouble;
import javax.baja.sys.BFloat;
import javax.baja.sys.BValue;

public final class Utils
{
  /**
   * Method's purpose is to convert current values of type BDouble, or BFloat, to proper
   * String representation using BValue method encodeToString.
   * 
   * If BValue parameter is neither of type BDouble, nor of type BFloat, then
   * its toString method is used.
   * 
   * @param value BValue to convert
   * @return String representation
   */
  public static String getStringValue(BValue value)
  {
    // A null value is not an instance of either type, so it reaches value.toString() and throws
    // NullPointerException.
    if (value instanceof BDouble)
    {
      BDouble doubleValue = (BDouble)value;
      try
      {
        return doubleValue.encodeToString();
      }
      catch (IOException e)
      {
        log.warning("Unable to encode double value to string: " + e.getMessage());
        // An encoding failure is logged and returns an empty string rather than throwing.
        return "";
      }
    }

    if (value instanceof BFloat)
    {
      BFloat floatValue = (BFloat)value;
      try
      {
        return floatValue.encodeToString();
      }
      catch (IOException e)
      {
        log.warning("Unable to encode float value to string: " + e.getMessage());
        return "";
      }
    }

    return value.toString();
  }
  
  /**
   * This utility method tells if an integer is inclusively between a lower and an upper bound.
   * @param variable the value to compare
   * @param lowerBound the lower bound of the range
   * @param upperBound the upper bound of the range
   * @return return true if the value is inclusively greater than or equal to the lowerBound and
   * inclusively less than or equal to the upperBound.
   */
  public static boolean isBetween(int variable, int lowerBound, int upperBound)
  {
    // If lowerBound is greater than upperBound, this is always false. For example, isBetween(5, 1,
    // 5) is true.
    return lowerBound <= variable && variable <= upperBound;
  }
  
  /**
   * Method to encode string to URL String
   * 
   * @param str String to encode
   * @return If encoding of the passed in string is supported in Java, then the encoded string
   * is returned.  Otherwise, the original string to encode is returned. 
   */
  public static String urlEncode(String str)
  {
    try
    {
      // This is form encoding, so a space becomes '+'. For example, "a b&c" becomes "a+b%26c".
      // UTF-8 is always present in Java, so the fallback below is not expected to run.
      return URLEncoder.encode(str, StandardCharsets.UTF_8.name());
    }
    catch (UnsupportedEncodingException e)
    {
      log.warning("URL encoding of \"" + str + "\" with \"" + StandardCharsets.UTF_8.name() + "\" not supported.");
      return str;
    }
  }
  
  /**
   * Formats headers for logging. For example, {k=v} gives "[k]=[v], ". The trailing ", " is kept,
   * and a null map throws NullPointerException.
   */
  public static String makeHeaderString(Map<String,Object> messHeaders)
  {
    StringBuilder tempBldr = new StringBuilder();
     
    for (Map.Entry<String, Object> entry : messHeaders.entrySet())
    {
      tempBldr.append('[').append(entry.getKey())
        .append("]=[").append(entry.getValue())
        .append("], ");
    }
    
    // The builder is empty only for an empty map, since each entry appends at least "[]=[], ".
    if(tempBldr.length() == 0)
    {
      tempBldr.append("Empty Map, ");
    }
    
    return tempBldr.toString();
  }
  
  /**
   * Not instantiable.
   */
  private Utils()
  {
  }

  private static final Logger log = Logger.getLogger("cloudLink.forge"); //$NON-NLS-1$
}
