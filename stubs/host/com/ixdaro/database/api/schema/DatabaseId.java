// Stand-in for the host framework: the id of a database.
package com.ixdaro.database.api.schema;

import lombok.Value;

/** Names the kind of database, e.g. {@code bigquery}. */
@Value(staticConstructor = "create")
public class DatabaseId {
  String qualifier;
}
