// Stand-in for the host framework: a get-by-key query ready to run.
package com.ixdaro.database.commons.internal.query.runner;

import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import java.util.List;

/** A get-by-key query with the key fields of its table and the key values, in the same order. */
public class GetByKeyRunnableQuery implements IRunnableQuery {

  private final GetByKeyQuery query;
  private final List<FieldPath> keyFields;
  private final List<Object> key;

  public GetByKeyRunnableQuery(
      final GetByKeyQuery query, final List<FieldPath> keyFields, final List<Object> key) {
    this.query = query;
    this.keyFields = keyFields;
    this.key = key;
  }

  /** The runnable query of the key, with the key fields declared by the table in the version. */
  public static GetByKeyRunnableQuery buildFromVersion(
      final ASqlDataVersion version, final GetByKeyQuery query, final List<Object> key) {
    final List<FieldPath> keyFields =
        version.getSchema().getTable(query.getBaseTable()).getKeyFields().stream()
            .map(FieldPath::of)
            .toList();
    return new GetByKeyRunnableQuery(query, keyFields, key);
  }

  @Override
  public UnifiedApiQuery toUnifiedApiQuery() {
    return UnifiedApiQuery.from(this.query, this.keyFields, this.key, null);
  }

  @Override
  public String describe() {
    return this.query.describe() + " for key " + this.keyFields + " = " + this.key;
  }

  @Override
  public String toString() {
    return "GetByKeyRunnableQuery[" + describe() + "]";
  }
}
