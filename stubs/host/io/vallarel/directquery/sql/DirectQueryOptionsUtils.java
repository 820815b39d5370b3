// Stand-in for the host framework: the connection options of the DirectQuery databases.
package io.vallarel.directquery.sql;

import com.ixdaro.database.commons.api.settings.GetByKeyQueryBehavior;
import com.qfs.fwk.services.BadArgumentException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * The options a connection takes: the constants of the option enums are the option keys, and
 * each {@code parse...} method reads its option's value or gives the default.
 */
public final class DirectQueryOptionsUtils {

  private DirectQueryOptionsUtils() {}

  /** Options every database has. */
  public enum BaseOptions {
    /** In seconds; default 3600. */
    EXTERNAL_DATABASE_QUERY_TIMEOUT,
    /** Default 500. */
    MAX_SUB_QUERIES_ALLOWED_IN_MULTI_STEPS_QUERY,
    /** A {@link GetByKeyQueryBehavior} name; default WARN. */
    GET_BY_KEY_BEHAVIOR;

    public static Duration parseExternalDatabaseQueryTimeout(Map<String, String> options) {
      return parse(
          options, EXTERNAL_DATABASE_QUERY_TIMEOUT, v -> Duration.ofSeconds(Long.parseLong(v)),
          Duration.ofHours(1));
    }

    public static int parseMaxSubQueriesAllowedInMultiStepsQuery(Map<String, String> options) {
      return parse(options, MAX_SUB_QUERIES_ALLOWED_IN_MULTI_STEPS_QUERY, Integer::valueOf, 500);
    }

    public static GetByKeyQueryBehavior parseGetByKeyBehavior(Map<String, String> options) {
      return parse(
          options, GET_BY_KEY_BEHAVIOR,
          v -> GetByKeyQueryBehavior.valueOf(v.trim().toUpperCase(Locale.ROOT)),
          GetByKeyQueryBehavior.WARN);
    }
  }

  /** Options of the vectors emulated from several columns. */
  public enum EmulatedVectorsOptions {
    /** Default true. */
    USE_AUTO_VECTORIZER,
    /** Default "_". */
    AUTO_VECTORIZER_DELIMITER,
    /** Default 2. */
    MIN_THRESHOLD_FOR_AUTO_VECTORIZER;

    public static boolean parseUseAutoVectorizer(Map<String, String> options) {
      return parse(options, USE_AUTO_VECTORIZER, DirectQueryOptionsUtils::parseBoolean, true);
    }

    public static String parseAutoVectorizerDelimiter(Map<String, String> options) {
      return parse(options, AUTO_VECTORIZER_DELIMITER, v -> v, "_");
    }

    public static int parseMinThresholdForAutoVectorizer(Map<String, String> options) {
      return parse(options, MIN_THRESHOLD_FOR_AUTO_VECTORIZER, Integer::valueOf, 2);
    }
  }

  /** Time travel options. */
  public enum TimeTravelOptionsLegacy {
    /** Default false. */
    USE_TIME_TRAVEL;

    public static boolean parseUseTimeTravelLegacy(Map<String, String> options) {
      return parse(options, USE_TIME_TRAVEL, DirectQueryOptionsUtils::parseBoolean, false);
    }
  }

  /**
   * Refuses any option that is not a constant of the given enums.
   *
   * @throws BadArgumentException naming the unknown options and the valid ones
   */
  @SafeVarargs
  public static void validateOptions(
      Map<String, String> options, Class<? extends Enum<?>>... optionEnums) {
    final Set<String> valid = new TreeSet<>();
    for (final Class<? extends Enum<?>> optionEnum : optionEnums) {
      Arrays.stream(optionEnum.getEnumConstants()).forEach(c -> valid.add(c.name()));
    }
    final Set<String> unknown = new TreeSet<>(options.keySet());
    unknown.removeAll(valid);
    if (!unknown.isEmpty()) {
      throw new BadArgumentException("Unknown options " + unknown + "; valid options are " + valid);
    }
  }

  private static <T> T parse(
      Map<String, String> options, Enum<?> option, Function<String, T> parser, T defaultValue) {
    final String value = options.get(option.name());
    if (value == null) {
      return defaultValue;
    }
    try {
      return parser.apply(value);
    } catch (IllegalArgumentException e) {
      throw new BadArgumentException("Bad value '" + value + "' for option " + option.name(), e);
    }
  }

  private static boolean parseBoolean(String value) {
    if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
      throw new IllegalArgumentException(value);
    }
    return Boolean.parseBoolean(value);
  }
}
