/*
 * Checked exception whose only state is the message passed to its single constructor.
 */
package com.midator.exceptions;

public final class UnknownUsernameException extends Exception {
  private static final long serialVersionUID = -6134972872567413933L;

  public UnknownUsernameException(String message) {
    super(message);
  }
}
