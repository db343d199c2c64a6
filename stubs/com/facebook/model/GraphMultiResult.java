/*
 * Stand-in for the Facebook SDK 3 (com.facebook.model), which no registry serves: an answer
 * holding a list under "data".
 */
package com.facebook.model;

public interface GraphMultiResult extends GraphObject {
  GraphObjectList<GraphObject> getData();
}
