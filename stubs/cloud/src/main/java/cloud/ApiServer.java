// Stand-in for the cloud side: the HTTPS server on loopback that serves the cloud APIs and, on the same port, the remote tunnel's websocket path.
package cloud;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * One TLS port for everything the station reaches at its registration host: the station's HTTPS
 * requests go to {@link CloudApi}, and the tunnel's websocket (wss://{registration host}/api/v1/nctunnel/)
 * goes to {@link TunnelEndpoint}. The tunnel's URL is built from the same host name as the API
 * calls, so both have to be served on one port; Jetty (which the websocket server brings along)
 * serves both.
 */
final class ApiServer
{
  static ApiServer start(int port, SSLContext context, CloudApi api, TunnelEndpoint tunnel) throws Exception
  {
    if (System.getProperty("org.eclipse.jetty.util.log.class") == null)
    {
      System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.JavaUtilLog");
    }
    Server server = new Server();
    SslContextFactory.Server ssl = new SslContextFactory.Server();
    ssl.setSslContext(context);
    ssl.setWantClientAuth(true);
    HttpConfiguration config = new HttpConfiguration();
    config.setSendServerVersion(false);
    SecureRequestCustomizer secure = new SecureRequestCustomizer();
    secure.setSniHostCheck(false);
    config.addCustomizer(secure);
    ServerConnector connector = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(config));
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    server.addConnector(connector);

    ServletContextHandler handler = new ServletContextHandler();
    handler.setContextPath("/");
    handler.addServlet(new ServletHolder(tunnel.servlet()), TunnelEndpoint.PATH + "*");
    handler.addServlet(new ServletHolder(new ApiServlet(api)), "/");
    server.setHandler(handler);
    server.start();
    return new ApiServer(server, connector.getLocalPort());
  }

  private ApiServer(Server server, int port)
  {
    this.server = server;
    this.port = port;
  }

  int getPort()
  {
    return port;
  }

  void stop()
  {
    try
    {
      server.stop();
    }
    catch (Exception e)
    {
      System.out.println("[cloud api] stop failed: " + e);
    }
  }

  /** Hands each request to the API and writes its answer. */
  private static final class ApiServlet extends HttpServlet
  {
    ApiServlet(CloudApi api)
    {
      this.api = api;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
      Map<String, List<String>> headers = new LinkedHashMap<>();
      for (String name : Collections.list(req.getHeaderNames()))
      {
        headers.put(name.toLowerCase(Locale.ROOT), new ArrayList<>(Collections.list(req.getHeaders(name))));
      }
      byte[] body = req.getInputStream().readAllBytes();
      X509Certificate[] certs = (X509Certificate[])req.getAttribute("javax.servlet.request.X509Certificate");
      CloudApi.Response answer = api.answer(new CloudApi.Request(req.getMethod(), req.getRequestURI(), req.getQueryString(),
        headers, body, "API port", certs));
      resp.setStatus(answer.status);
      answer.headers.forEach((name, value) ->
      {
        if (name.equalsIgnoreCase("Content-Type") && resp instanceof Response)
        {
          // as written: some answers are read by an exact content type ("application/json; charset=utf-8")
          ((Response)resp).getHttpFields().put(name, value);
        }
        else
        {
          resp.setHeader(name, value);
        }
      });
      if (answer.body.length > 0)
      {
        resp.setContentLength(answer.body.length);
        resp.getOutputStream().write(answer.body);
      }
    }

    private final transient CloudApi api;
  }

  private final Server server;
  private final int port;
}
