/*
 * Stand-in for the Facebook SDK 3 (com.facebook.model), which no registry serves: a graph object
 * is a view over its JSON. Typed views are proxies mapping getX/setX to the JSON key "x".
 */
package com.facebook.model;

import java.lang.reflect.Proxy;
import java.util.AbstractList;

import org.json.JSONArray;
import org.json.JSONObject;

public interface GraphObject {
  JSONObject getInnerJSONObject();

  /** Makes the typed views. */
  final class Factory {
    private Factory() {
    }

    /** A view of json as type, or null when json is null. */
    public static <T extends GraphObject> T create(final JSONObject json, final Class<T> type) {
      if (json == null) {
        return null;
      }
      Object view = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class) {
          switch (name) {
            case "equals":
              return proxy == args[0];
            case "hashCode":
              return System.identityHashCode(proxy);
            default:
              return type.getSimpleName() + json;
          }
        }
        if (name.equals("getInnerJSONObject")) {
          return json;
        }
        String key = Character.toLowerCase(name.charAt(3)) + name.substring(4);
        if (name.startsWith("set")) {
          json.put(key, args[0]);
          return null;
        }
        Object value = json.opt(key);
        Class<?> returns = method.getReturnType();
        if (value == null || value == JSONObject.NULL) {
          return null;
        } else if (returns == String.class) {
          return value.toString();
        } else if (returns == GraphObjectList.class) {
          return createList((JSONArray) value, GraphObject.class);
        } else if (GraphObject.class.isAssignableFrom(returns)) {
          return create((JSONObject) value, returns.asSubclass(GraphObject.class));
        }
        return value;
      });
      return type.cast(view);
    }

    /** A view of array whose items are views as type, or null when array is null. */
    public static <T extends GraphObject> GraphObjectList<T> createList(JSONArray array, Class<T> type) {
      return array == null ? null : new ListView<T>(array, type);
    }

    /** A list view over a JSON array. */
    private static final class ListView<T extends GraphObject> extends AbstractList<T> implements GraphObjectList<T> {
      private final JSONArray array;
      private final Class<T> type;

      ListView(JSONArray array, Class<T> type) {
        this.array = array;
        this.type = type;
      }

      @Override
      public T get(int index) {
        return create(array.optJSONObject(index), type);
      }

      @Override
      public int size() {
        return array.length();
      }

      @Override
      public <U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass) {
        return new ListView<U>(array, graphObjectClass);
      }
    }
  }
}
