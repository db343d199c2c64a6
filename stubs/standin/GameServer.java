/*
 * Stand-in for the game's Muse server (not part of the SDK; a game's server is not rebuilt).
 * Reached through stubs/hosts at every game-server name, over http on port 80 and https on port
 * 443 (the stand-ins' key, StandInServer.tls); answers each call from what it is sent and keeps the
 * requests it received for tests to read.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GameServer extends StandInServer {

  public static final String ADDRESS = "127.0.0.2";
  public static final GameServer INSTANCE = new GameServer();

  /** Builds under review, as appId + "/" + version: CheckAppStatus answers Status -1 for them. */
  public final Set<String> underReview = new HashSet<String>();
  /** Every request received, oldest first. */
  public final List<Request> received = new ArrayList<Request>();

  private final Map<String, String> tokens = new HashMap<String, String>(); // game id/MAC -> s-token
  private final Map<String, Long> devices = new HashMap<String, Long>();    // s-token -> device id
  private final Map<String, String> members = new HashMap<String, String>(); // s-token -> member no

  private final StandInServer secure = new StandInServer() {
    @Override
    protected String answer(Request r) throws Failure {
      return GameServer.this.answer(r);
    }
  };

  /**
   * Starts INSTANCE on ADDRESS:80 and ADDRESS:443. Each Robolectric sandbox loads its own copy of
   * this class, so the copy that last asked owns the port: a JVM-wide slot names the running one,
   * which is stopped.
   */
  public static void ensureStarted() {
    try {
      INSTANCE.start(ADDRESS, 80);
      INSTANCE.secure.tls = tls();
      INSTANCE.secure.start(ADDRESS, 443);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public synchronized void reset() {
    underReview.clear();
    received.clear();
    tokens.clear();
    devices.clear();
    members.clear();
  }

  /** The body of the last request received on path, or null. */
  public synchronized String last(String path) {
    for (int i = received.size() - 1; i >= 0; i--) {
      if (received.get(i).path.equals(path)) {
        return received.get(i).body;
      }
    }
    return null;
  }

  @Override
  protected synchronized String answer(Request r) throws Failure {
    received.add(r);
    String domain = r.host == null ? "" : r.host.replaceFirst(":\\d+$", "").replaceFirst("^account\\.app\\.", "");
    try {
      JSONObject in = r.body.startsWith("{") ? new JSONObject(r.body) : new JSONObject();
      JSONObject out = new JSONObject();
      switch (r.path) {
        case "/User.svc/DeviceUniqueCodeMapping": {
          String mac = in.getJSONObject("duc").optString("MAC");
          if (!mac.matches("[0-9A-F]{12}")) {
            throw new Failure(400, "bad MAC");
          }
          String key = in.optString("gd") + "/" + mac;
          String token = tokens.get(key);
          if (token == null) {
            token = "ST" + (tokens.size() + 1) + mac;
            tokens.put(key, token);
            devices.put(token, 1000L + tokens.size());
            members.put(token, String.valueOf(50000 + tokens.size()));
          }
          return out.put("ST", token).put("DD", devices.get(token)).put("UCT", 1).toString();
        }
        case "/SSO.svc/IsLastLoginData": {
          String token = in.optString("S_TOKEN");
          if (!devices.containsKey(token)) {
            throw new Failure(401, "unknown S_TOKEN");
          }
          return out.put("RD", "SK" + Long.toHexString(System.nanoTime())).put("AN", members.get(token))
              .put("UA", "http://app." + domain + "/Home/Index").toString();
        }
        case "/SSO.svc/Logout": {
          String token = in.optString("S_TOKEN");
          if (!devices.containsKey(token)) {
            return out.put("EM", "unknown S_TOKEN").toString();
          }
          return out.put("UA", "http://app." + domain + "/Home/Index").toString();
        }
        case "/User.svc/Portal_GetUserData": {
          String member = in.optString("member");
          if (!members.containsValue(member)) {
            return out.put("EM", "unknown member").toString();
          }
          return out.put("UD", "U" + member).toString();
        }
        case "/App.svc/CheckAppStatus":
          return out.put("Status", underReview.contains(in.optString("ad") + "/" + in.optString("av")) ? -1 : 1).toString();
        case "/SSO.svc/CloseApp":
        case "/Chat.svc/AddDeviceInfo":
        case "/Chat.svc/ImportFBList":
          return "{}";
        case "/Iab.svc/CheckPurchaseHistory": {
          JSONArray purchases = in.getJSONArray("Purchases");
          JSONArray states = new JSONArray();
          for (int i = 0; i < purchases.length(); i++) {
            JSONObject p = purchases.getJSONObject(i);
            int state = 2;
            try {
              JSONObject data = new JSONObject(p.optString("PurchaseData"));
              if (data.optString("orderId").equals(p.optString("OrderId")) && data.optInt("purchaseState", -1) == 0) {
                state = 1;
              }
            } catch (JSONException e) {
              // unreadable purchase data: failed
            }
            states.put(new JSONObject().put("OrderId", p.optString("OrderId")).put("State", state));
          }
          return out.put("Purchases", states).toString();
        }
        default:
          throw new Failure(404, "not found");
      }
    } catch (JSONException e) {
      throw new Failure(400, "bad request: " + e.getMessage());
    }
  }
}
