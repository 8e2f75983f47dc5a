/*
 * Builds the Quartz property sets the scheduler is started with. The private constructor fills the
 * settings both variants share: instance name, a generated instance ID, and a simple thread pool
 * whose size and daemon flags come from the scheduler configuration. getDefaultProperties then
 * adds a clustered JDBC job store on the primary data source, with a driver delegate picked by
 * database type. getPropertiesForInMemoryStore adds a RAM job store instead.
 */
package com.torneno.quartz;

import com.torneno.quartz.config.SchedulerConfigurationApi;
import com.torneno.rdbms.datasource.DataSourceConfig;
import com.torneno.rdbms.datasource.DatabaseType;

import java.util.Properties;

import org.quartz.impl.StdSchedulerFactory;

public class SchedulerProperties extends Properties {

  private SchedulerProperties(SchedulerConfigurationApi schedulerConfig, String instanceName) {
    put(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, instanceName);
    // AUTO lets Quartz generate a distinct ID per node, which a clustered job store needs so nodes
    // can tell each other apart.
    put(StdSchedulerFactory.PROP_SCHED_INSTANCE_ID, "AUTO");
    put(StdSchedulerFactory.PROP_THREAD_POOL_CLASS, "org.quartz.simpl.SimpleThreadPool");
    // Numeric and boolean settings are stored as strings for Quartz to parse, so a thread count of
    // 2 becomes "2".
    put(StdSchedulerFactory.PROP_THREAD_POOL_PREFIX + ".threadCount", String.valueOf(schedulerConfig.getThreadCount()));
    put(StdSchedulerFactory.PROP_SCHED_IDLE_WAIT_TIME, String.valueOf(schedulerConfig.getIdleWaitTimeMs()));
    put(StdSchedulerFactory.PROP_SCHED_MAKE_SCHEDULER_THREAD_DAEMON, String.valueOf(schedulerConfig.makeSchedulerThreadDaemon()));
    put(StdSchedulerFactory.PROP_THREAD_POOL_PREFIX + ".makeThreadsDaemons", String.valueOf(schedulerConfig.makeWorkerThreadsDaemons()));
  }

  /**
   * @return Default properties for the Quartz Scheduler that configure a clustered JDBC Job Store
   * on the primary data source.
   */
  public static Properties getDefaultProperties(
      SchedulerConfigurationApi schedulerConfig, DataSourceConfig dataSourceConfig, String instanceName) {
    String jndiKey = dataSourceConfig.getPrimaryDataSourceKey();
    String driverDelegate = deriveDriverDelegate(dataSourceConfig.getPrimaryDatabaseType());
    SchedulerProperties props = new SchedulerProperties(schedulerConfig, instanceName);

    props.put(StdSchedulerFactory.PROP_JOB_STORE_CLASS, "org.quartz.impl.jdbcjobstore.JobStoreTX");
    props.put(StdSchedulerFactory.PROP_JOB_STORE_PREFIX + ".isClustered", "true");
    // Each node checks in every 60000 ms (one minute); the cluster uses these check-ins to notice
    // a node that has stopped.
    props.put(StdSchedulerFactory.PROP_JOB_STORE_PREFIX + ".clusterCheckinInterval", "60000");
    // With this set, job data map values are kept as strings rather than serialized objects.
    props.put(StdSchedulerFactory.PROP_JOB_STORE_PREFIX + ".useProperties", "true");
    props.put(StdSchedulerFactory.PROP_JOB_STORE_PREFIX + ".driverDelegateClass", driverDelegate);
    // The data source name used in this key must match the one assigned to the job store on the
    // next line, or the store finds no data source.
    props.put("org.quartz.dataSource.AppianPrimaryDS.jndiURL", jndiKey);
    props.put(StdSchedulerFactory.PROP_JOB_STORE_PREFIX + ".dataSource", "AppianPrimaryDS");

    return props;
  }

  public static Properties getPropertiesForInMemoryStore(SchedulerConfigurationApi schedulerConfig, String instanceName) {
    SchedulerProperties props =  new SchedulerProperties(schedulerConfig, instanceName);
    props.put(StdSchedulerFactory.PROP_JOB_STORE_CLASS, "org.quartz.simpl.RAMJobStore");

    return props;
  }

  /**
   * Any database type not listed falls back to the standard JDBC delegate; a null type makes the
   * switch throw NullPointerException.
   */
  private static String deriveDriverDelegate(DatabaseType dbType) {
    final String driverDelegate;
    switch (dbType) {
      case SQLSERVER:
        driverDelegate = "org.quartz.impl.jdbcjobstore.MSSQLDelegate";
        break;

      case POSTGRESQL:
        driverDelegate = "org.quartz.impl.jdbcjobstore.PostgreSQLDelegate";
        break;

      case ORACLE:
        driverDelegate = "org.quartz.impl.jdbcjobstore.oracle.OracleDelegate";
        break;

      default:
        driverDelegate = "org.quartz.impl.jdbcjobstore.StdJDBCDelegate";
        break;
    }
    return driverDelegate;
  }
}
