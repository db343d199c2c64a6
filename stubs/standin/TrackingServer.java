/*
 * Stand-in for the DorlaTro tracking server of it.dorlatro.sdk.compress (an ad-attribution
 * service; not part of the SDK, not rebuilt). Reached through stubs/hosts as
 * track.dorlatro.example: plain http on port 80, and https on port 443 with the stand-ins' key
 * (StandInServer.tls), which this JVM is made to trust. Answers the start (/i) from what it is sent
 * and records the events (/e) it receives for tests to read.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class TrackingServer extends StandInServer {

  public static final String ADDRESS = "127.0.0.4";
  public static final TrackingServer INSTANCE = new TrackingServer();

  /** Known apps: app id -> app key. */
  public final Map<String, String> apps = new HashMap<String, String>();
  /** The status an accepted app gets, the "ssl" it is told, the identifiers asked for. */
  public int status = 1;
  public int ssl = 1;
  public List<String> identifiers = Arrays.asList("android_id", "mac");
  /** When true, the start is answered 503. */
  public boolean busy;
  /** Parameters of each event received, oldest first, with "scheme" (http or https) added. */
  public final List<Map<String, String>> events = new ArrayList<Map<String, String>>();

  private final StandInServer secure = new StandInServer() {
    @Override
    protected String answer(Request r) throws Failure {
      return TrackingServer.this.answer(r, "https");
    }
  };

  public static void ensureStarted() {
    try {
      INSTANCE.start(ADDRESS, 80);
      INSTANCE.startTls();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public synchronized void reset() {
    apps.clear();
    status = 1;
    ssl = 1;
    identifiers = Arrays.asList("android_id", "mac");
    busy = false;
    events.clear();
  }

  @Override
  protected String answer(Request r) throws Failure {
    return answer(r, "http");
  }

  private synchronized String answer(Request r, String scheme) throws Failure {
    if (r.path.equals("/i")) {
      if (busy) {
        throw new Failure(503, "busy");
      }
      String key = apps.get(r.query.get("app_id"));
      if (key == null || !key.equals(r.query.get("app_key"))) {
        throw new Failure(401, "unknown app id or key");
      }
      return "{\"status\":" + status + ",\"ssl\":" + ssl + ",\"identifiers\":" + new JSONArray(identifiers) + "}";
    }
    if (r.path.equals("/e")) {
      Map<String, String> event = new LinkedHashMap<String, String>(r.query);
      event.put("scheme", scheme);
      events.add(event);
      return "{\"status\":1}";
    }
    throw new Failure(404, r.path);
  }

  /** The https side on port 443, with a key this JVM is made to trust. */
  private synchronized void startTls() throws Exception {
    secure.tls = tls();
    secure.start(ADDRESS, 443);
  }
}
