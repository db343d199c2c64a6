/*
 * Stand-in for the Facebook SDK 3 (com.facebook.model), which no registry serves: a user, with
 * the members this SDK calls.
 */
package com.facebook.model;

public interface GraphUser extends GraphObject {
  String getId();

  void setId(String id);

  String getName();
}
