// Stand-in for the host framework: the API through which the host connects an SQL database.
package io.vallarel.directquery.sql;

import io.vallarel.DataManager;
import java.util.Map;
import java.util.function.Supplier;

/** Connects to a database and holds the manager of that connection. */
public abstract class ASqlDatabaseApi<M extends ASqlDatabaseManager<?>> {

  protected final DataManager dataManager;

  private M manager;

  protected ASqlDatabaseApi(DataManager dataManager) {
    this.dataManager = dataManager;
  }

  /** The key of the database kind, e.g. {@code BIGQUERY}. */
  public abstract String getKey();

  /** Connects; the options are the {@link DirectQueryOptionsUtils} keys. */
  public abstract void connectToDatabase(String url, String password, Map<String, String> options);

  public abstract Boolean getCache();

  public abstract void setCache(boolean useCache);

  /** Builds the manager of a new connection, replacing the previous one. */
  protected void buildManager(Supplier<M> supplier) {
    this.manager = supplier.get();
  }

  /** The manager built by the last connection, or null before any. */
  public M getManager() {
    return manager;
  }
}
