// Stand-in for the host framework (com.tridium.json): the error of a JSON parse, read or write.
package com.tridium.json;

public class JSONException
  extends RuntimeException
{
  public JSONException(String msg) { super(msg); }
  public JSONException(String msg, Throwable cause) { super(msg, cause); }
  public JSONException(Throwable cause) { super(cause.getMessage(), cause); }
}
