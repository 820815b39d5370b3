// Stand-in for the host framework: message formatting.
package com.quartetfs.fwk.util;

import java.text.MessageFormat;

/** Message formatting helpers. */
public final class MessageUtil {

  private MessageUtil() {}

  /** Formats the {@link MessageFormat} pattern ({@code {0}}, {@code {1}}...) with the arguments. */
  public static String formMessage(final String pattern, final Object... args) {
    return MessageFormat.format(pattern, args);
  }
}
