package com.torneno.rdbms.datasource;

/**
 * Where the application's primary database is: the JNDI name of its DataSource and its type.
 */
public class DataSourceConfig {

  private final String primaryDataSourceKey;
  private final DatabaseType primaryDatabaseType;

  /**
   * The key is a JNDI name, "PrimaryDataSource" in the example. Neither value is checked for null.
   */
  public DataSourceConfig(String primaryDataSourceKey, DatabaseType primaryDatabaseType) {
    this.primaryDataSourceKey = primaryDataSourceKey;
    this.primaryDatabaseType = primaryDatabaseType;
  }

  public String getPrimaryDataSourceKey() {
    return primaryDataSourceKey;
  }

  public DatabaseType getPrimaryDatabaseType() {
    return primaryDatabaseType;
  }
}
