/*
 * Stand-in plumbing, not part of the SDK: a plain HTTP server on one loopback address, port 80,
 * for the servers this SDK talks to (the game server, Facebook's graph, the tracking server).
 * The hosts file stubs/hosts points their names at these addresses, so every run stays on this
 * machine. Each stand-in answers a request from what it is sent.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

public abstract class StandInServer {

  /** One request as the stand-in sees it. */
  public static class Request {
    public String method;
    public String host;
    public String path;
    public Map<String, String> query = new LinkedHashMap<String, String>();
    public String body;
  }

  /** Thrown by answer to reply with an HTTP error status. */
  public static class Failure extends Exception {
    final int status;

    public Failure(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  private HttpServer server;
  /** When set before start, the server speaks https with this context. */
  SSLContext tls;

  /** Answers one request with the body of a 200 reply, or throws Failure. */
  protected abstract String answer(Request request) throws Failure;

  /**
   * Starts listening on address:port once; later calls do nothing. Robolectric loads a copy of
   * this class for each sandbox, so the copy holding the port (kept in a JVM-wide slot) is stopped
   * first.
   */
  public synchronized void start(String address, int port) throws IOException {
    if (server != null) {
      return;
    }
    String slot = "standin " + address + ":" + port;
    Object running = System.getProperties().get(slot);
    if (running != null) {
      try {
        running.getClass().getMethod("stop").invoke(running);
      } catch (ReflectiveOperationException e) {
        throw new IOException(e);
      }
    }
    InetSocketAddress socket = new InetSocketAddress(address, port);
    if (tls == null) {
      server = HttpServer.create(socket, 0);
    } else {
      HttpsServer https = HttpsServer.create(socket, 0);
      https.setHttpsConfigurator(new HttpsConfigurator(tls));
      server = https;
    }
    server.createContext("/", this::handle);
    server.start();
    System.getProperties().put(slot, this);
  }

  public synchronized void stop() {
    if (server != null) {
      server.stop(0);
      server = null;
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    Request request = new Request();
    request.method = exchange.getRequestMethod();
    request.host = exchange.getRequestHeaders().getFirst("Host");
    request.path = exchange.getRequestURI().getPath();
    String rawQuery = exchange.getRequestURI().getRawQuery();
    request.body = read(exchange.getRequestBody());
    parseForm(rawQuery, request.query);
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
      parseForm(request.body, request.query);
    }
    int status = 200;
    String body;
    try {
      body = answer(request);
    } catch (Failure f) {
      status = f.status;
      body = f.getMessage();
    } catch (RuntimeException e) {
      status = 500;
      body = String.valueOf(e);
    }
    byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    OutputStream out = exchange.getResponseBody();
    out.write(bytes);
    out.close();
  }

  private static void parseForm(String form, Map<String, String> into) {
    if (form == null || form.isEmpty()) {
      return;
    }
    for (String pair : form.split("&")) {
      int eq = pair.indexOf('=');
      String key = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int n;
    while ((n = in.read(buffer)) > 0) {
      out.write(buffer, 0, n);
    }
    return out.toString(StandardCharsets.UTF_8);
  }
}
