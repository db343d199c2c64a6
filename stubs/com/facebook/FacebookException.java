/*
 * Stand-in for the Facebook SDK 3 (com.facebook), which no registry serves: an SDK failure.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
  public FacebookException(String message) {
    super(message);
  }
}
