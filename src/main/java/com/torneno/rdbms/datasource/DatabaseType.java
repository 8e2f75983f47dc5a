/*
 * Database kinds a primary DataSource can be; DataSourceConfig carries one of them.
 */
package com.torneno.rdbms.datasource;

public enum DatabaseType {
  SQLSERVER,
  POSTGRESQL,
  ORACLE,
  MARIADB
}
