// Stand-in for the host framework: A service failed internally.
package com.qfs.fwk.services;

/** A service failed internally. */
public class InternalServiceException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public InternalServiceException(final String message) {
    super(message);
  }

  public InternalServiceException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
