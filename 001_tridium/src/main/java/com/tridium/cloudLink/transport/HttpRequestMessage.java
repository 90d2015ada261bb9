package com.tridium.cloudLink.transport;

import com.tridium.cloudLink.CloudLinkConstants;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * An HTTP request message.
 */
public class HttpRequestMessage implements IMessage
{
  private final Method method;
  private final URL url;
  private final String mimeType;
  private final Map<String, Object> requestHeaders;
  /**
   * Builder clears the other two whenever it sets one of body, fileToUpload or contentSupplier, so
   * at most one of them is non-null.
   */
  private final byte[] body;
  private final String certAlias;
  private final File fileToUpload;
  private final Consumer<OutputStream> contentSupplier;

  /**
   * HTTP request method
   */
  public enum Method
  {
    GET,
    POST,
    PUT,
    DELETE,
    PATCH,
    OPTIONS,
    HEAD,
    CONNECT,
    TRACE
  }

  protected HttpRequestMessage(Builder builder)
  {
    this.method = builder.method;
    this.url = builder.url;
    // Shares the builder's header map. The builder copied the caller's map, so later changes by
    // the caller do not show here.
    this.requestHeaders = builder.requestHeaders;
    this.mimeType = builder.mimeType;
    this.certAlias = builder.certAlias;
    // Shares the builder's array, so every message built from one Builder holds the same body
    // bytes.
    this.body = builder.body;
    this.fileToUpload = builder.fileToUpload;
    this.contentSupplier = builder.contentSupplier;
  }

  /**
   * @return the HTTP request method.
   */
  public Method getMethod()
  {
    return method;
  }

  /**
   * @return the full URL of the request.
   */
  public URL getUrl()
  {
    return url;
  }

  /**
   * @return the MIME type of the message body.
   */
  public String getMimeType()
  {
    return mimeType;
  }

  /**
   * An immutable view of the HTTP request headers for this content message.
   *
   * @return the HTTP request headers for this content message.
   */
  public Map<String, Object> getRequestHeaders()
  {
    return Collections.unmodifiableMap(requestHeaders);
  }

  /**
   * @return true if data is being sent to the receiver as either an in-memory body, a file
   * {@link #getFileToUpload()} or via a {@code OutputStream} consuming function {@link #getBodyStream()}.
   */
  public boolean hasBody()
  {
    return body != null || contentSupplier != null || fileToUpload != null;
  }

  public boolean isBodyStreamed()
  {
    return contentSupplier != null;
  }

  public boolean isFileUpload()
  {
    return fileToUpload != null;
  }

  /**
   * @return a string representation of the message body if present - otherwise null.
   */
  public String getBody()
  {
    // Decoded on every call. Bytes that are not valid UTF-8 come back as replacement characters.
    return body != null ? new String(body, StandardCharsets.UTF_8) : null;
  }

  /**
   * Returns an optional function for generating the body of this message by writing
   * to the provided output stream.
   *
   * @return an optional function for generating the body of this request, or null
   */
  public Consumer<OutputStream> getBodyStream()
  {
    return contentSupplier;
  }

  /**
   * @return the file to be uploaded or null.
   */
  public File getFileToUpload()
  {
    return fileToUpload;
  }

  /**
   * @return the length of the in-memory body, or 0 if there is none.
   */
  @Override
  public int getLength()
  {
    // Only an in-memory body counts; a file or streamed body reports 0.
    if (body != null)
    {
      return body.length;
    }
    return 0;
  }

  /**
   * Returns a reference to the actual byte array used to populate the body of
   * this request if set via {@link Builder#body(byte[])} or {@link Builder#body(String)}.
   *
   * DO NOT modify the array contents.
   *
   * @return the payload as a byte array.
   */
  @Override
  public byte[] getPayload()
  {
    // Never null; an empty array when there is no in-memory body.
    return body != null ? body : CloudLinkConstants.EMPTY_BYTES;
  }

  @Override
  public Map<String, Object> getMetadata()
  {
    return getRequestHeaders();
  }

  /**
   * @return the optional certificate alias for this request.
   */
  public Optional<String> getCertificateAlias()
  {
    return Optional.ofNullable(certAlias);
  }

  @Override
  public String toString()
  {
    // Headers go through safeHdrs so Authorization is shortened. The body is printed in full, or
    // as "null" when there is none.
    return method + " " + url + " " + mimeType + "\n  hdrs:" + safeHdrs() + '\n' + getBody();
  }

  /**
   * An Authorization value longer than 35 characters prints its first 12, then "...", then its
   * last 25; a 60-character value prints as 40. Values of 35 or fewer print their first min(12,
   * length) characters followed by "...".
   */
  private static final int BT_LENGTH_COMPARISON = 35;
  private static final int BT_PREFIX_LEN        = 12;
  private static final int BT_SUFFIX_LEN        = 25;
  private static final int BT_NONTOKEN_PREFIX_LEN = BT_PREFIX_LEN; // Length of prefix when token length is <= BT_LENGTH_COMPARISON

  private String safeHdrs()
  {
    Iterator<Map.Entry<String, Object>> i = requestHeaders.entrySet().iterator();
    // An empty header map prints as "{}".
    if (! i.hasNext())
    {
      return "{}";
    }

    StringBuilder sb = new StringBuilder();
    sb.append('{');
    // Leaves only through the return after the last entry, giving the form "{k1=v1, k2=v2}".
    for (;;)
    {
      Map.Entry<String, Object> e = i.next();
      String key = e.getKey();
      Object value = e.getValue();
      // the Authorization header value is shortened so the full credential is not printed
      sb.append(key).append('=');
      if ("Authorization".equalsIgnoreCase(key))
      {
        // A null value prints as "null".
        String s = Objects.toString(value);
        int slen = s.length();
        if (slen > BT_LENGTH_COMPARISON)
        {
          sb.append(s, 0, BT_PREFIX_LEN).append("...").append(s.substring(slen - BT_SUFFIX_LEN));
        }
        else
        {
          sb.append(s, 0, Math.min(BT_NONTOKEN_PREFIX_LEN, slen)).append("...");
        }
      }
      else
      {
        sb.append(value);
      }
      if (! i.hasNext())
      {
        return sb.append('}').toString();
      }
      sb.append(',').append(' ');
    }
  }

  public static class Builder
  {
    private final Method method;
    private final URL url;
    private final Map<String, Object> requestHeaders;
    private String mimeType;
    private String certAlias;
    private byte[] body;
    private File fileToUpload;
    private Consumer<OutputStream> contentSupplier;

    /**
     * Builder constructor.
     *
     * @param method         the HTTP request method
     * @param url            the full URL for the request; must not be null.
     * @param requestHeaders the HTTP request headers for this content message.
     */
    public Builder(Method method, URL url, Map<String, Object> requestHeaders)
    {
      // Only url is checked; method may be null.
      Objects.requireNonNull(url, "HttpRequestMessage: url must not be null");
      this.method = method;
      this.url = url;
      // A null map becomes an empty map, and any other map is copied.
      this.requestHeaders = requestHeaders == null ? new HashMap<>() : new HashMap<>(requestHeaders);
    }

    /**
     * @param mimeType MIME type for the body.
     * @return itself to facilitate call chaining
     */
    public Builder mimeType(String mimeType)
    {
      this.mimeType = mimeType;
      return this;
    }

    /**
     * @param certAlias the optional certificate alias for this request.
     * @return itself to facilitate call chaining
     */
    public Builder certAlias(String certAlias)
    {
      this.certAlias = certAlias;
      return this;
    }

    /**
     * Overwrites any previously assigned body and clears the file to upload and content supplier fields.
     *
     * @param body A string representation of the message body, stored encoded as UTF-8. Must not be null.
     * @return itself to facilitate call chaining
     */
    public Builder body(String body)
    {
      // A null body throws NullPointerException.
      this.body = body.getBytes(StandardCharsets.UTF_8);
      this.fileToUpload = null;
      this.contentSupplier = null;
      return this;
    }

    /**
     * Overwrites any previously assigned body and clears the file to upload and content supplier fields.
     *
     * @param body A byte array representation of the message body; a copy is stored.
     * @return itself to facilitate call chaining
     */
    public Builder body(byte[] body)
    {
      // Stores a copy, so later changes to the caller's array are not seen. A null array throws
      // NullPointerException.
      this.body = body.clone();
      this.fileToUpload = null;
      this.contentSupplier = null;
      return this;
    }

    /**
     * Sets the file to upload and clears the body and content supplier fields.
     *
     * @param fileToUpload the file to upload with the request.
     * @return itself to facilitate call chaining
     */
    public Builder fileToUpload(File fileToUpload)
    {
      // The last of body, fileToUpload or contentSupplier wins. Passing null here leaves all three
      // unset.
      this.fileToUpload = fileToUpload;
      this.body = null;
      this.contentSupplier = null;
      return this;
    }

    /**
     * Sets a function that writes the request body to the provided output stream and clears
     * the body and file to upload fields.
     *
     * @param contentSupplier A function for writing the request body to the provided output stream.
     * @return itself to facilitate call chaining
     */
    public Builder contentSupplier(Consumer<OutputStream> contentSupplier)
    {
      this.contentSupplier = contentSupplier;
      this.body = null;
      this.fileToUpload = null;
      return this;
    }

    /**
     * @return the configured HttpRequestMessage
     */
    public HttpRequestMessage build()
    {
      // May be called more than once, but the resulting messages share the header map and body
      // array.
      return new HttpRequestMessage(this);
    }
  }
}
