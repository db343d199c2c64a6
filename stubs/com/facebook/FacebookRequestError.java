/*
 * Stand-in for the Facebook SDK 3 (com.facebook), which no registry serves: the error a graph
 * request answered with, or its connection failure.
 */
package com.facebook;

public class FacebookRequestError {
  private final String errorMessage;

  FacebookRequestError(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
