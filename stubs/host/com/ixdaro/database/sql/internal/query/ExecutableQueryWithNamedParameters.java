// Stand-in for the host framework: SQL ready to run, with its named parameters.
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import java.time.Duration;
import java.util.Map;
import javax.annotation.Nullable;
import lombok.Value;

/** SQL with its named parameters (name without prefix to value), tags and timeout. */
@Value
public class ExecutableQueryWithNamedParameters {
  String sql;
  Map<String, Object> parameters;
  Map<String, String> tags;
  @Nullable Duration timeout;

  public static ExecutableQueryWithNamedParameters from(
      final ISqlDialect dialect,
      final SqlFragment fragment,
      final Map<String, String> tags,
      @Nullable final Duration timeout) {
    return new ExecutableQueryWithNamedParameters(
        fragment.getSql(dialect), fragment.getParameters(), tags, timeout);
  }
}
