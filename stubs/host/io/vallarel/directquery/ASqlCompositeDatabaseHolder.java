// Stand-in for the host framework: creates the databases of one connection.
package io.vallarel.directquery;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.ISqlDatabase;

/** Creates the databases of a connection. */
public abstract class ASqlCompositeDatabaseHolder {

  protected abstract ISqlDatabase createEmptyExternalDatabase(CreationContext creationContext);

  /** Host entry point: creates an empty database. */
  public ISqlDatabase createDatabase(CreationContext creationContext) {
    return createEmptyExternalDatabase(creationContext);
  }
}
