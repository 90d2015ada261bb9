/*
 * Sends HTTP and HTTPS requests described by an HttpRequestMessage through OkHttp clients and
 * completes each message's transport future with an HttpResponseMessage or an exception. In send,
 * the transport's status is checked first, then the caller's URL permission, and then the client
 * and request are built and the call runs synchronously inside a privileged block. Clients are
 * cached per certificate alias in a concurrent map that is cleared on stop or when a timeout or
 * TLS property changes, and single entries are dropped by the certificateUpdate action. A
 * non-success response becomes an HttpStatusException, and retriableError decides from its status
 * code whether it may be retried. started supplies the message logger that send uses for each
 * response.
 */
package com.tridium.cloudLink.transport;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.util.BICachingCertificateConsumer;
import com.tridium.crypto.core.io.CoreClientTrustManager;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.CryptoCoreClientSocketFactory;
import com.tridium.crypto.core.io.CryptoSupport;
import com.tridium.json.JSONException;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;

import java.io.IOException;
import java.net.URLPermission;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import okio.BufferedSink;

/**
 * The HTTP transport handles sending HTTP and HTTPS messages.
 * Supports sending and streaming several MIME types, in either complete or multipart messages.
 * Upon completion, the transport future is completed with an {@link HttpResponseMessage}
 */
@NiagaraType
@NiagaraProperty(
        name = "connectTimeout",
        type = "int",
        defaultValue = "15000",
        facets = { @Facet(name = "BFacets.MIN", value = "0"),
                @Facet(name = "BFacets.UNITS", value = "BUnit.getUnit(\"millisecond\")") }
)
@NiagaraProperty(
        name = "readTimeout",
        type = "int",
        defaultValue = "30000",
        facets = { @Facet(name = "BFacets.MIN", value = "0"),
                @Facet(name = "BFacets.UNITS", value = "BUnit.getUnit(\"millisecond\")") }
)
@NiagaraProperty(
        name = "writeTimeout",
        type = "int",
        defaultValue = "15000",
        facets = { @Facet(name = "BFacets.MIN", value = "0"),
                @Facet(name = "BFacets.UNITS", value = "BUnit.getUnit(\"millisecond\")") }
)
@NiagaraProperty(
        name = "sslProtocol",
        type = "BTlsVersion",
        defaultValue = "BTlsVersion.TLSv1_2",
        facets = @Facet("BFacets.make(BFacets.SECURITY, BBoolean.TRUE)"),
        flags = 5
)
@NiagaraAction(
        name = "certificateUpdate",
        parameterType = "BString",
        defaultValue = "BString.DEFAULT",
        returnType = "BBoolean",
        flags = 4
)
public class BHttpTransport
        extends BAbstractConnectionlessTransport
        implements BICachingCertificateConsumer
{
  // Cache key for the client built when a message names no certificate alias.
  protected static final String  DEFAULT_CLIENT = "default";

  private static final Logger log = Logger.getLogger("cloudLink.transport.http");

  // Built clients keyed by certificate alias or DEFAULT_CLIENT; a concurrent map lets lookups and
  // puts from send overlap with the clearing done by changed, stopped and doCertificateUpdate.
  private final Map<String, OkHttpClient> clients = new ConcurrentHashMap<>();

//region Slots

  public static final Property connectTimeout = newProperty(0, 15000,
          BFacets.make(BFacets.make(BFacets.MIN, 0), BFacets.make(BFacets.UNITS, BUnit.getUnit("millisecond"))));

  public int getConnectTimeout()
  {
    return getInt(connectTimeout);
  }

  public void setConnectTimeout(int v)
  {
    setInt(connectTimeout, v, null);
  }

  // Like connectTimeout, this value is in milliseconds with a minimum of 0, and it is read only
  // when a client is built in makeClient.
  public static final Property readTimeout = newProperty(0, 30000,
          BFacets.make(BFacets.make(BFacets.MIN, 0), BFacets.make(BFacets.UNITS, BUnit.getUnit("millisecond"))));

  public int getReadTimeout()
  {
    return getInt(readTimeout);
  }

  public void setReadTimeout(int v)
  {
    setInt(readTimeout, v, null);
  }

  public static final Property writeTimeout = newProperty(0, 15000,
          BFacets.make(BFacets.make(BFacets.MIN, 0), BFacets.make(BFacets.UNITS, BUnit.getUnit("millisecond"))));

  public int getWriteTimeout()
  {
    return getInt(writeTimeout);
  }

  public void setWriteTimeout(int v)
  {
    setInt(writeTimeout, v, null);
  }

  // The display tag of this value is passed to makeClient as the single allowed TLS version, both
  // for the OkHttp ConnectionSpec and for the socket factory's parameters.
  public static final Property sslProtocol = newProperty(5, BTlsVersion.TLSv1_2,
          BFacets.make(BFacets.SECURITY, BBoolean.TRUE));

  public BTlsVersion getSslProtocol()
  {
    return (BTlsVersion) get(sslProtocol);
  }

  public void setSslProtocol(BTlsVersion v)
  {
    set(sslProtocol, v, null);
  }

  // The parameter is a certificate alias; doCertificateUpdate drops that alias's cached client and
  // returns whether one existed.
  public static final Action certificateUpdate = newAction(4, BString.DEFAULT, null);

  public BBoolean certificateUpdate(BString parameter)
  {
    return (BBoolean) invoke(certificateUpdate, parameter, null);
  }

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BHttpTransport.class);

//endregion Slots

  public Type[] getServiceTypes()
  {
    return new Type[] { TYPE };
  }

//region Transport Engine


  @Override
  public String getTransportType()
  {
    // Besides naming the transport, started uses this string to look up the message handler
    // factory that supplies the message logger.
    return "HTTP";
  }
  
//endregion Transport Engine

//region Transport Lifecycle

  @Override
  public void started()
          throws Exception
  {
    super.started();

    // With no connection service, or with one in fatal fault, setup stops here and messageLogger
    // is left unassigned.
    if (getConnectionService().map(c -> c.isFatalFault()).orElse(true))
    {
      return;
    }

    // The factory is cast to BAbstractCloudLinkHandlerFactory, so any other factory type fails
    // here with ClassCastException.
    BAbstractCloudLinkHandlerFactory factory = (BAbstractCloudLinkHandlerFactory) getConnectionService()
            .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."))
            .getMessageHandlerFactory(this.getTransportType())
            .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));
    messageLogger = factory.getMessageLogger();
  }

  @Override
  public void stopped()
          throws Exception
  {
    super.stopped();
    // Clearing the cache makes the first send after a restart build new clients from the current
    // property values.
    clients.clear();
  }


  @Override
  public void changed(Property prop, Context context)
  {
    // Changes are ignored while stopped or when the connection service is missing or in fatal
    // fault; stopped already empties the cache in that case.
    if (!isRunning() || getConnectionService().map(c -> c.isFatalFault()).orElse(true))
    {
      return;
    }
    // If one of these properties changes the connection will need to be rebuilt
    if (prop.equals(connectTimeout) || prop.equals(writeTimeout) || prop.equals(readTimeout) || prop.equals(sslProtocol))
    {
      // Cached clients hold the old timeouts and TLS version, so they are dropped and getClient
      // rebuilds them on the next send; calls already executing keep their existing client.
      clients.clear();
    }
  }

//endregion Transport Lifecycle

//region Message Streaming
  
  @Override
  public void send(MessageWrapper<? extends IMessage> payload)
          throws IOException
  {
    //Fail fast
    if (this.getStatus().isFault())
    {
      // Each status rejection completes the future exceptionally and returns normally, so the
      // caller sees the failure only through the future.
      payload.getTransportFuture().completeExceptionally(new IOException("Unable to send while HTTP transport is in fault."));
      return;
    }
    if (this.getStatus().isDisabled())
    {
      payload.getTransportFuture().completeExceptionally(new IOException("Unable to send while HTTP transport is disabled."));
      return;
    }
    if (!canSend())
    {
      payload.getTransportFuture().completeExceptionally(new IOException("HTTP transport is unable to send."));
      return;
    }

    try
    {
      // A wrong message type is handled differently from the status checks: the future is
      // completed and the same IOException is also thrown to the caller.
      if (!(payload.getMessage() instanceof HttpRequestMessage))
      {
        IOException ioEx = new IOException("Invalid message type for HTTP transport " + payload.getMessage().getClass().getName());
        payload.getTransportFuture().completeExceptionally(ioEx);
        throw ioEx;
      }

      HttpRequestMessage message = (HttpRequestMessage) payload.getMessage();

      // This runs before doPrivileged, so it is the caller's own permissions that are checked
      // against the URL, method and headers.
      checkPermission(message);

      // The privileged block lets this code's own permissions cover the socket and TLS work;
      // checked exceptions thrown inside arrive wrapped in PrivilegedActionException and are
      // unwrapped below.
      HttpResponseMessage responseMessage = AccessController.doPrivileged((PrivilegedExceptionAction<HttpResponseMessage>) () -> {
        OkHttpClient client = getClient(message.getCertificateAlias().orElse(null));

        Request request = makeRequest(message);

        // execute blocks the sending thread until the response headers arrive or a connect, write
        // or read timeout expires.
        Response response = client.newCall(request).execute();
        HttpResponseMessage resultMessage = new HttpResponseMessage(response);
        // Each response is logged before its status is checked, so failed responses are logged
        // too.
        messageLogger.accept(resultMessage);

        if (!response.isSuccessful())
        {
          // Extract details from the response body
          String errorMessage = "";
          JSONObject jsonErr = null;
          if (response.body() != null)
          {
            MediaType contentType = response.body().contentType();
            // string() reads the whole error body into memory; it is read once and reused for both
            // the JSON parse and the fallback text.
            String respBody = response.body().string();
            // The subtype test is a substring match, e.g. application/problem+json has subtype
            // problem+json and is parsed as JSON, while text/plain keeps the raw body.
            if (contentType == null || !contentType.subtype().toLowerCase().contains("json"))
            {
              // Not a known content type. Set body as the error message.
              errorMessage = respBody;
            }
            else
            {
              try
              {
                jsonErr = new JSONObject(new JSONTokener(respBody));
                // If the JSON has no "message" field, the whole JSON text becomes the error
                // message.
                errorMessage = jsonErr.optString("message", Objects.toString(jsonErr));
              }
              catch (JSONException e1)
              {
                log.fine(() -> String.format("JSON response body could not be parsed: %s", respBody));
                errorMessage = respBody;
              }
            }
          }

          // An empty or absent body falls back to the HTTP reason phrase, e.g. "Not Found" for a
          // 404, and the result is thrown as an HttpStatusException.
          if (errorMessage.isEmpty())
          {
            errorMessage = response.message();
          }

          // Throw exception for non-successful response
          throw new HttpStatusException(response.code(), errorMessage, response.headers().toMultimap(), jsonErr);
        }
        // For a successful response the body is not read here.
        return resultMessage;
      });

      payload.getTransportFuture().complete(responseMessage);
    }
    catch (PrivilegedActionException e)
    {
      // The future receives the exception thrown inside the block, e.g. the IOException from
      // execute or makeClient, rather than the wrapper.
      Exception inner = e.getException();
      payload.getTransportFuture().completeExceptionally(inner);
    }
  }

  @Override
  public boolean canSend()
  {
    return this.isOperational();
  }

  // Builds a URLPermission action string of the method, then a colon and the comma-joined header
  // names if any; e.g. POST with Content-Type and Authorization gives
  // "POST:Content-Type,Authorization", and GET with no headers gives "GET". Without an installed
  // security manager it always throws SecurityException.
  public static void checkPermission(HttpRequestMessage httpRequestMessage)
  {
    SecurityManager sm = System.getSecurityManager();
    if (sm == null)
    {
      throw new SecurityException("Transport cannot send message because there is no security manager");
    }
    String methodName = httpRequestMessage.getMethod().name();
    String headers = String.join(",", httpRequestMessage.getRequestHeaders().keySet());
    String permissionActions = String.format("%s%s%s", methodName, headers.isEmpty() ? "" : ":", headers);
    sm.checkPermission(new URLPermission(httpRequestMessage.getUrl().toString(), permissionActions));
  }

//endregion Message Streaming

//region Client Management

  @Override
  public Action getCertificateUpdateAction()
  {
    return certificateUpdate;
  }


  // A cache miss calls makeClient, which also stores the new client, so later sends with the same
  // alias reuse it; a null alias maps to the DEFAULT_CLIENT entry.
  private OkHttpClient getClient(String certAlias)
          throws Exception
  {
    OkHttpClient client;
    if (certAlias == null)
    {
      // Get Default Client
      client = clients.get(DEFAULT_CLIENT);
    }
    else
    {
      client = clients.get(certAlias);
    }

    if (client == null)
    {
      client = makeClient(certAlias);
    }

    return client;
  }

  private OkHttpClient makeClient(String certAlias)
          throws Exception
  {
    // Build TLS socket and configure HTTP client
    try
    {
      return AccessController.doPrivileged((PrivilegedExceptionAction<OkHttpClient>) () -> {
        // The connection spec limits the client to the one TLS version chosen in sslProtocol and
        // to the recommended cipher suites.
        ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(this.getSslProtocol().getDisplayTag(null))
                .cipherSuites(CryptoSupport.getRecommendedCipherSuites())
                .build();

        ClientTlsParameters tlsParameters = new ClientTlsParameters(this.getSslProtocol().getDisplayTag(null), certAlias);

        CryptoCoreClientSocketFactory factory = new CryptoCoreClientSocketFactory(tlsParameters);
        CoreClientTrustManager trustManager = CoreClientTrustManager.make(CoreCryptoManager.get(), () -> null);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectionSpecs(Collections.singletonList(spec))
                .sslSocketFactory(factory, trustManager)
                .connectTimeout(this.getConnectTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(this.getWriteTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(this.getReadTimeout(), TimeUnit.MILLISECONDS)
                .build();

        // The client is stored under the same key getClient looks it up by, so the next send with
        // this alias finds it.
        clients.put(certAlias != null ? certAlias : DEFAULT_CLIENT, client);

        return client;
      });
    }
    catch (PrivilegedActionException e)
    {
      // The unwrapped exception is rethrown; in send it ends up completing the transport future
      // exceptionally.
      throw e.getException();
    }
  }
  
  // Removes the cached client for the given alias and returns true only if one was present;
  // passing "default" drops the no-alias client. The next send with that alias builds a new
  // client.
  public final BBoolean doCertificateUpdate(BString alias)
  {
    return BBoolean.make(clients.remove(alias.getString()) != null);
  }

//endregion Client Management

//region Helper Methods

  /**
   * Build the request for the given message.
   */
  private static Request makeRequest(HttpRequestMessage message)
  {
    // Build Request using Builder pattern
    Request.Builder reqBuilder = new Request.Builder();

    // Set URL of request
    reqBuilder.url(message.getUrl());

    // Determine Body to use with Request
    // Set Media Type of Payload, if known
    // Build from a file, a stream, or a byte array
    // Set additional headers
    RequestBody requestBody = null;
    // Headers are applied after the method and body; getMessageSize also reads them to find an
    // optional Content-Length.
    Map<String, Object> headers = message.getRequestHeaders();
    if (message.hasBody())
    {
      // With no MIME type, the content type of the request body is left unset.
      MediaType mimeType = message.getMimeType() != null
              ? MediaType.get(message.getMimeType())
              : null;
      if (message.isFileUpload())
      {
        // A file upload is sent as a multipart form with a single part named "file" that carries
        // the file's name.
        requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", message.getFileToUpload().getName(),
                        RequestBody.create(message.getFileToUpload(), mimeType))
                .build();
      }
      else if (message.isBodyStreamed())
      {
        // A streamed body reports no length, so OkHttp sends it with chunked transfer encoding,
        // and writeTo hands the sink's output stream to the message's body consumer.
        requestBody = new RequestBody()
        {
          @Override
          public MediaType contentType()
          {
            return mimeType;
          }

          @Override
          public void writeTo(BufferedSink bufferedSink)
                  throws IOException
          {
            message.getBodyStream().accept(bufferedSink.outputStream());
          }
        };
      }
      else
      {
        // Only the first getMessageSize bytes are sent, e.g. a 100-byte payload with a
        // Content-Length header of 40 sends 40 bytes.
        requestBody = RequestBody.create(message.getPayload(), mimeType,
                                         0, getMessageSize(message, headers));
      }

      // Set proper method and body for request
      if (message.getMethod() == HttpRequestMessage.Method.POST)
      {
        reqBuilder.post(requestBody);
      }
      else if (message.getMethod() == HttpRequestMessage.Method.PUT)
      {
        reqBuilder.put(requestBody);
      }
      else if (message.getMethod() == HttpRequestMessage.Method.PATCH)
      {
        reqBuilder.patch(requestBody);
      }
      else if (message.getMethod() == HttpRequestMessage.Method.DELETE)
      {
        reqBuilder.delete(requestBody);
      }
      else
      {
        // For methods such as GET, the body is discarded here and the builder keeps its default
        // method, GET.
        log.warning(() -> String.format(
                "Unsupported: HTTP Message of type %s with a body, dropping body.", message.getMethod()));
      }
    }
    else if (message.getMethod() == HttpRequestMessage.Method.GET)
    {
      reqBuilder.get();
    }
    else if (message.getMethod() == HttpRequestMessage.Method.DELETE)
    {
      // DELETE without a body uses OkHttp's empty-body delete.
      reqBuilder.delete();
    }
    else if (message.getMethod() == HttpRequestMessage.Method.POST)
    {
      // Use emptyRequest
      reqBuilder.post(Util.EMPTY_REQUEST);
    }
    else
    {
        // Any other method without a body, such as PUT or PATCH, leaves the builder at its default
        // GET.
        log.warning(() -> String.format(
                "Unsupported: HTTP Message of type %s with no body, using GET.", message.getMethod()));
    }

    // Add any additional headers
    if (headers != null)
    {
      // addHeader appends rather than replaces, and each value is sent as its toString form.
      headers.forEach((key, value) -> reqBuilder.addHeader(key, value.toString()));
    }

    // Build request and return
    return reqBuilder.build();
  }

  // Returns the byte count to send from the payload: a Content-Length header may be a Number or a
  // numeric string (a non-numeric string throws NumberFormatException), and it must lie between 0
  // and the payload length. Without the header, the whole payload length is used.
  private static int getMessageSize(HttpRequestMessage message, Map<String, Object> headers)
  {
    int size;
    if (headers.containsKey("Content-Length"))
    {
      // Look for optional content length
      Object len = headers.get("Content-Length");
      if (len instanceof Number)
      {
        size = ((Number) len).intValue();
      }
      else
      {
        size = Integer.parseInt(len.toString());
      }

      // Validate provided content length
      if (size < 0 || size > message.getPayload().length)
      {
        throw new IndexOutOfBoundsException("Content length is out of range of message payload");
      }
    }
    else
    {
      size = message.getPayload().length;
    }
    return size;
  }

//endregion Helper Methods

  @Override
  protected boolean retriableError(Throwable err)
  {
    // Status codes 304, 404 and 418 are not retried, while any other code, including 400 or 401,
    // is retried; errors that are not HttpStatusException are always treated as retriable.
    if (err instanceof HttpStatusException)
    {
      HttpStatusException httpErr = (HttpStatusException) err;
      switch (httpErr.getStatusCode())
      {
        // Don't retry
        case 304: // Not Modified
        case 404: // Not found
        case 418: // I'm a teapot
          return false;

        default:
          // Attempt retry for any other codes
          return true;
      }
    }

    return true;
  }


  // Assigned in started from the handler factory and called in send with each HttpResponseMessage.
  private Consumer<IMessage> messageLogger;


}
