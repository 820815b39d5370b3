// Stand-in for the host framework: a list query ready to run.
package com.ixdaro.database.commons.internal.query.runner;

import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import java.time.Duration;
import java.util.Map;
import javax.annotation.Nullable;

/** A list query with its parameter values, dictionarization flag and timeout. */
public class ListRunnableQuery implements IRunnableQuery {

  private final ListQuery query;
  private final Map<String, Object> operands;
  private final boolean dictionarizedValues;
  @Nullable private final Duration timeout;

  public ListRunnableQuery(
      final ListQuery query,
      final Map<String, Object> operands,
      final boolean dictionarizedValues,
      @Nullable final Duration timeout) {
    this.query = query;
    this.operands = operands;
    this.dictionarizedValues = dictionarizedValues;
    this.timeout = timeout;
  }

  public boolean isDictionarizedValues() {
    return this.dictionarizedValues;
  }

  @Override
  public UnifiedApiQuery toUnifiedApiQuery() {
    return UnifiedApiQuery.from(this.query, this.operands, this.timeout);
  }

  @Override
  public String describe() {
    return this.query.describe();
  }

  @Override
  public String toString() {
    return "ListRunnableQuery[" + describe() + ", operands=" + this.operands
        + ", dictionarized=" + this.dictionarizedValues + ", timeout=" + this.timeout + "]";
  }
}
