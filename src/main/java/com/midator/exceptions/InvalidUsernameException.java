/*
 * Checked exception holding only a caller-supplied message, so callers must catch or declare it.
 */
package com.midator.exceptions;

public final class InvalidUsernameException extends Exception {
  private static final long serialVersionUID = 7476498414037849776L;

  public InvalidUsernameException(String message) {
    super(message);
  }
}
