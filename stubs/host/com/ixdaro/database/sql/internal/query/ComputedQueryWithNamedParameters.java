// Stand-in for the host framework: a computed query and the model of its result.
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import lombok.Value;

/** What a query computes to: the result model and the SQL to run. */
@Value
public class ComputedQueryWithNamedParameters {
  SqlResultModel resultModel;
  ExecutableQueryWithNamedParameters query;
}
