/*
 * Stand-in plumbing, not part of the SDK: a plain HTTP server on one loopback address, port 80,
 * for the servers this SDK talks to (the game server, Facebook's graph, the tracking server), and
 * https on port 443 for those that serve it.
 * The hosts file stubs/hosts points their names at these addresses, so every run stays on this
 * machine. Each stand-in answers a request from what it is sent.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public abstract class StandInServer {

  /** One request as the stand-in sees it. */
  public static class Request {
    public String method;
    public String host;
    public String path;
    public Map<String, String> query = new LinkedHashMap<String, String>();
    public String body;
    /** Whether it came over https. */
    public boolean secure;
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
    request.secure = exchange instanceof HttpsExchange;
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

  /**
   * The TLS context of every https stand-in: one key, made by the JDK's keytool for each name in
   * the hosts file (-Djdk.net.hosts.file), served and trusted. Made once in this JVM and kept in a
   * JVM-wide slot, as Robolectric loads a copy of this class for each sandbox.
   */
  static SSLContext tls() throws Exception {
    Properties jvm = System.getProperties();
    synchronized (jvm) {
      SSLContext context = (SSLContext) jvm.get("standin tls");
      if (context == null) {
        context = makeContext();
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        jvm.put("standin tls", context);
      }
      return context;
    }
  }

  private static SSLContext makeContext() throws Exception {
    StringBuilder names = new StringBuilder();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("jdk.net.hosts.file")))) {
      String[] words = line.trim().split("\\s+");
      for (int i = 1; i < words.length && !line.startsWith("#"); i++) {
        names.append(",dns:").append(words[i]);
      }
    }
    File store = new File(Files.createTempDirectory("standin").toFile(), "key.p12");
    char[] password = "standin".toCharArray();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "standin", "-alias", "standin",
        "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=standin",
        "-ext", "SAN=" + names.substring(1)).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    if (keytool.waitFor() != 0) {
      throw new IOException("keytool failed");
    }
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(store)) {
      keys.load(in, password);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    kmf.init(keys, password);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
    tmf.init(keys);
    SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
    context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    return context;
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
