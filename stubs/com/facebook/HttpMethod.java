/*
 * Stand-in for the Facebook SDK 3 (com.facebook), which no registry serves: a graph request's method.
 */
package com.facebook;

public enum HttpMethod {
  GET,
  POST,
  DELETE
}
