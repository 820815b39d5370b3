// Stand-in for the host framework: The framework's general unchecked exception.
package com.ixdaro.fwk;

/** The framework's general unchecked exception. */
public class IxdaRoRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public IxdaRoRuntimeException(final String message) {
    super(message);
  }

  public IxdaRoRuntimeException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
