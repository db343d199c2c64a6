/*
 * Stand-in for Facebook's graph (graph.facebook.com, pointed here by stubs/hosts): not part of the
 * SDK. A token of the Facebook stand-in ("standin:<app id>:<permissions>") signs in its one user,
 * who has a few fixed friends; the posts and app requests it is sent are kept. Publishing
 * through the graph needs the publish_actions permission; the dialogs are the user's own act.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GraphServer extends StandInServer {

  public static final String ADDRESS = "127.0.0.3";
  public static final GraphServer INSTANCE = new GraphServer();

  private static final String[] USER = { "1001", "Stand-in User" };
  /** The user's friends: id, name, whether they use the app. */
  private static final String[][] FRIENDS = { { "1002", "Amy", "1" }, { "1003", "Ben", "1" }, { "1004", "Cid", "0" } };
  private static final Pattern IS_APP_USER = Pattern.compile("is_app_user\\s*=\\s*(\\d)");

  private final Map<String, JSONObject> objects = new HashMap<String, JSONObject>(); // posts, requests
  private int lastId;

  public static void ensureStarted() {
    try {
      INSTANCE.start(ADDRESS, 80);
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  protected synchronized String answer(Request r) throws Failure {
    String path = r.path.substring(1);
    String[] token = r.query.getOrDefault("access_token", "").split(":", -1);
    if (token.length != 3 || !token[0].equals("standin") || token[1].isEmpty()) {
      throw error(400, 190, "Invalid OAuth access token.");
    }
    List<String> permissions = Arrays.asList(token[2].split(","));
    try {
      switch (r.method + " " + path) {
        case "GET me":
          return user(USER[0], USER[1], "id").toString();
        case "GET me/friends":
          return friends(null, "id");
        case "GET fql": {
          Matcher m = IS_APP_USER.matcher(r.query.getOrDefault("q", ""));
          return friends(m.find() ? m.group(1) : null, "uid");
        }
        case "POST me/feed":
          needPublish(permissions);
          return new JSONObject().put("id", keep(r, USER[0] + "_")).toString();
        case "POST dialog/feed":
          return new JSONObject().put("post_id", keep(r, USER[0] + "_")).toString();
        case "POST dialog/apprequests": {
          String id = keep(r, "");
          return new JSONObject().put("request", id).put("to", objects.get(id).optJSONArray("to")).toString();
        }
        case "POST me/scores":
          needPublish(permissions);
          if (!r.query.getOrDefault("score", "").matches("\\d+")) {
            throw error(400, 100, "(#100) score must be an integer");
          }
          return "true";
        case "DELETE me/scores":
          needPublish(permissions);
          return "true";
        default:
          JSONObject object = objects.get(path);
          if (object == null) {
            throw error(404, 803, "(#803) Some of the aliases you requested do not exist: " + path);
          } else if (r.method.equals("DELETE")) {
            objects.remove(path);
            return "true";
          }
          return object.toString();
      }
    } catch (JSONException e) {
      throw error(400, 100, e.getMessage());
    }
  }

  private static JSONObject user(String id, String name, String idKey) throws JSONException {
    return new JSONObject().put(idKey, id).put("name", name);
  }

  /** The friends as {"data":[...]}, those with the given is_app_user value when it is not null. */
  private static String friends(String appUser, String idKey) throws JSONException {
    JSONArray data = new JSONArray();
    for (String[] f : FRIENDS) {
      if (appUser == null || appUser.equals(f[2])) {
        data.put(user(f[0], f[1], idKey));
      }
    }
    return new JSONObject().put("data", data).toString();
  }

  /** Keeps the request's parameters as a new object from the user; "to" as a list. */
  private String keep(Request r, String idPrefix) throws JSONException {
    String id = idPrefix + (++lastId + 2000);
    JSONObject object = new JSONObject().put("id", id).put("from", user(USER[0], USER[1], "id"));
    for (Map.Entry<String, String> e : r.query.entrySet()) {
      if (e.getKey().equals("to")) {
        object.put("to", new JSONArray(Arrays.asList(e.getValue().split(","))));
      } else if (!e.getKey().equals("access_token")) {
        object.put(e.getKey(), e.getValue());
      }
    }
    objects.put(id, object);
    return id;
  }

  private static void needPublish(List<String> permissions) throws Failure {
    if (!permissions.contains("publish_actions")) {
      throw error(403, 200, "(#200) The user hasn't authorized the application to perform this action");
    }
  }

  private static Failure error(int status, int code, String message) {
    try {
      return new Failure(status, new JSONObject().put("error",
          new JSONObject().put("message", message).put("type", "OAuthException").put("code", code)).toString());
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
