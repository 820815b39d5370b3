// Stand-in for the host framework: An argument given to a service is invalid.
package com.qfs.fwk.services;

/** An argument given to a service is invalid. */
public class BadArgumentException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public BadArgumentException(final String message) {
    super(message);
  }

  public BadArgumentException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
