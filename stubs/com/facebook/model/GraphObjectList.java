/*
 * Stand-in for the Facebook SDK 3 (com.facebook.model), which no registry serves: a list of graph
 * objects over a JSON array.
 */
package com.facebook.model;

import java.util.List;

public interface GraphObjectList<T> extends List<T> {
  /** The same JSON array seen as a list of graphObjectClass. */
  <U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass);
}
