/*
 * Checks how SchedulerProperties turns a scheduler configuration and a DataSourceConfig into
 * Quartz properties. The tests cover the defaults without a bundle, bundle values winning over
 * defaults, the JDBC delegate for each database type, and a scheduler started from the in-memory
 * store properties actually running a job.
 */
package com.torneno.quartz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.quartz.config.AbstractSchedulerConfiguration;
import com.torneno.quartz.config.SchedulerConfiguration;
import com.torneno.quartz.config.SchedulerConfigurationApi;
import com.torneno.rdbms.datasource.DataSourceConfig;
import com.torneno.rdbms.datasource.DatabaseType;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

class SchedulerPropertiesTest {

  /**
   * Static because Quartz creates InMemoryJob itself, so the job can reach only static state; a
   * count of one allows a single run per test class.
   */
  private static final CountDownLatch IN_MEMORY_RUNS = new CountDownLatch(1);

  @Test
  void settingsDefaultWithoutTheBundle() {
    // With no bundle, each getter falls back: 2 threads, 30000 ms idle wait, and neither the
    // scheduler thread nor the worker threads are daemons.
    SchedulerConfiguration config = new SchedulerConfiguration();
    assertEquals(List.of(2, 30000, false, false), List.of(config.getThreadCount(), config.getIdleWaitTimeMs(),
        config.makeSchedulerThreadDaemon(), config.makeWorkerThreadsDaemons()));
  }

  @Test
  void bundleValuesReachQuartzProperties() {
    // The test-scheduler bundle supplies the values asserted below; the overridden default of 7
    // threads must lose to the bundle's 5.
    SchedulerConfigurationApi config = new AbstractSchedulerConfiguration("test-scheduler") {
      @Override
      protected int getDefaultThreadCount() {
        return 7;
      }
    };
    Properties props = SchedulerProperties.getPropertiesForInMemoryStore(config, "bundle");
    assertEquals("5", props.getProperty("org.quartz.threadPool.threadCount"));
    assertEquals("1000", props.getProperty("org.quartz.scheduler.idleWaitTime"));
    assertEquals("true", props.getProperty("org.quartz.scheduler.makeSchedulerThreadDaemon"));
    assertEquals("true", props.getProperty("org.quartz.threadPool.makeThreadsDaemons"));
  }

  @Test
  void driverDelegateFollowsTheDatabaseType() {
    Map<DatabaseType, String> delegates = Map.of(
        DatabaseType.SQLSERVER, "org.quartz.impl.jdbcjobstore.MSSQLDelegate",
        DatabaseType.POSTGRESQL, "org.quartz.impl.jdbcjobstore.PostgreSQLDelegate",
        DatabaseType.ORACLE, "org.quartz.impl.jdbcjobstore.oracle.OracleDelegate",
        DatabaseType.MARIADB, "org.quartz.impl.jdbcjobstore.StdJDBCDelegate");
    // Each type gets its own default properties; MariaDB gets Quartz's standard delegate, the
    // others their database's own.
    delegates.forEach((type, delegate) -> assertEquals(delegate, SchedulerProperties.getDefaultProperties(
            new SchedulerConfiguration(), new DataSourceConfig("jdbc/primary", type), "delegate")
        .getProperty("org.quartz.jobStore.driverDelegateClass")));
  }

  @Test
  void inMemoryStoreRunsAJob() throws Exception {
    // The in-memory store needs no DataSource, so this test runs without a database.
    Scheduler scheduler = new StdSchedulerFactory(
        SchedulerProperties.getPropertiesForInMemoryStore(new SchedulerConfiguration(), "inMemory")).getScheduler();
    try {
      scheduler.start();
      // A trigger built with no schedule fires once, right away.
      scheduler.scheduleJob(JobBuilder.newJob(InMemoryJob.class).build(), TriggerBuilder.newTrigger().startNow().build());
      assertTrue(IN_MEMORY_RUNS.await(10, TimeUnit.SECONDS));
    } finally {
      // Waits for the job; being in finally, it also stops the scheduler's threads when the await
      // times out.
      scheduler.shutdown(true);
    }
  }

  /**
   * Must be public with a no-argument constructor, which Quartz's default job factory needs in
   * order to create it.
   */
  public static class InMemoryJob implements Job {

    @Override
    public void execute(JobExecutionContext context) {
      IN_MEMORY_RUNS.countDown();
    }
  }
}
