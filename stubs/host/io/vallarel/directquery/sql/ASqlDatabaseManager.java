// Stand-in for the host framework: the manager of a connection to an SQL database.
package io.vallarel.directquery.sql;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.ASqlConfiguration;
import com.ixdaro.database.sql.internal.ISqlDatabase;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import io.vallarel.DataManager;
import io.vallarel.directquery.ASqlCompositeDatabaseHolder;
import java.util.List;
import java.util.Map;

/**
 * Holds the configuration of a connection. The host lists and discovers tables and creates
 * databases through the public entry points.
 */
public abstract class ASqlDatabaseManager<C extends ASqlConfiguration> {

  protected final DataManager dataManager;

  private C configuration;

  private ASqlCompositeDatabaseHolder databaseHolder;

  protected ASqlDatabaseManager(DataManager dataManager) {
    this.dataManager = dataManager;
  }

  /** The configuration of the connection. */
  public C config() {
    return configuration;
  }

  /** Sets the connection's configuration and builds the holder of its databases. */
  protected void setConnection(C configuration) {
    this.configuration = configuration;
    this.databaseHolder = createDatabaseHolder(configuration);
  }

  protected abstract ASqlCompositeDatabaseHolder createDatabaseHolder(C configuration);

  protected abstract SqlDataTable discover(SqlTableId table);

  /** Project (catalog) -> schema -> table names. */
  public abstract Map<String, Map<String, List<String>>> listTables();

  /** Host entry point: the description of an external table, as the connection's settings say. */
  public SqlDataTable discoverTable(SqlTableId table) {
    return discover(table);
  }

  /** The holder of this connection's databases. */
  public ASqlCompositeDatabaseHolder getDatabaseHolder() {
    return databaseHolder;
  }

  /** Host entry point: creates an empty database on this connection. */
  public ISqlDatabase createDatabase(CreationContext context) {
    return databaseHolder.createDatabase(context);
  }
}
