/*
 * Stand-in for the Facebook SDK 3 (com.facebook), which no registry serves: a graph answer. A JSON
 * object is the graph object (its "data" array also the list); a bare value is wrapped under
 * FACEBOOK_NON_JSON_RESULT; an "error" object or a non-2xx status is the error.
 */
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Response {
  private static final String NON_JSON_RESULT = "FACEBOOK_NON_JSON_RESULT";

  private JSONObject json;
  private FacebookRequestError error;

  Response(int status, String body) {
    Object value;
    try {
      value = new JSONTokener(body).nextValue();
    } catch (JSONException e) {
      value = body;
    }
    JSONObject errorJson = value instanceof JSONObject ? ((JSONObject) value).optJSONObject("error") : null;
    if (errorJson != null || status / 100 != 2) {
      error = new FacebookRequestError(errorJson != null ? errorJson.optString("message") : status + " " + body);
    } else if (value instanceof JSONObject) {
      json = (JSONObject) value;
    } else {
      json = new JSONObject();
      try {
        json.put(NON_JSON_RESULT, value);
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  Response(FacebookRequestError error) {
    this.error = error;
  }

  public FacebookRequestError getError() {
    return error;
  }

  public GraphObject getGraphObject() {
    return getGraphObjectAs(GraphObject.class);
  }

  public <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
    return GraphObject.Factory.create(json, graphObjectClass);
  }

  /** The list under "data", or null. */
  public GraphObjectList<GraphObject> getGraphObjectList() {
    return json == null ? null : GraphObject.Factory.createList(json.optJSONArray("data"), GraphObject.class);
  }
}
