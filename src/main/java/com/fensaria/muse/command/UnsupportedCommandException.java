/*
 * Signals that no command is registered for a uri's host, and carries that host as its message.
 */
package com.fensaria.muse.command;

public class UnsupportedCommandException extends Exception {

  private static final long serialVersionUID = 1L;

  public UnsupportedCommandException(String name) {
    super(name);
  }
}
