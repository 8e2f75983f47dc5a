/*
 * Each test rebuilds the same setup. It resets global OpenTelemetry, registers an in-memory span
 * exporter, binds the primary DataSource in JNDI and creates Quartz's tables, then builds a Spring
 * context and reaches its Quartz Scheduler through reflection. The tests expect three things:
 * enabled BackgroundJob beans run with injected fields inside QuartzJob spans; createJob leaves
 * stored triggers alone and turns scheduler failures into exceptions; and the scheduler is shut
 * down on a second refresh, on close and when startup fails.
 */
package com.torneno.quartz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.common.config.FatalConfigurationException;
import com.torneno.quartz.example.ExampleApplication;
import com.torneno.quartz.example.ExampleApplication.DisabledJob;
import com.torneno.rdbms.datasource.DataSourceConfig;
import com.torneno.rdbms.datasource.DatabaseType;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

/**
 * Starts QuartzSpringConfig on this machine's PostgreSQL, joined as the example application joins
 * it, with Quartz's tables made afresh.
 */
class BackgroundJobSchedulerTest {

  /**
   * Receives every ended span once start registers it globally, so a test can look for the
   * QuartzJob span.
   */
  private final InMemorySpanExporter spans = InMemorySpanExporter.create();
  private AnnotationConfigApplicationContext context;
  /**
   * Read from the BackgroundJobScheduler's factory; stop shuts it down before the context closes.
   */
  private Scheduler scheduler;

  @BeforeEach
  void start() throws Exception {
    // buildAndRegisterGlobal fails when a global OpenTelemetry is already registered, so the one
    // from the previous test must be cleared first.
    GlobalOpenTelemetry.resetForTest();
    ExampleApplication.registerGlobalSpanExporter(spans);
    // Binding and table creation come before the context is built, because building it already
    // runs the jobs, as the first test's latch shows.
    createQuartzTables(ExampleApplication.bindPrimaryDataSource());
    context = new AnnotationConfigApplicationContext(QuartzSpringConfig.class, TestApplication.class);
    // Taken right after construction, so this is the scheduler from the context's first start.
    scheduler = schedulerOf(context.getBean(BackgroundJobScheduler.class));
  }

  /**
   * Spring keeps its schedulers out of Quartz's SchedulerRepository, so the test reads the factory.
   */
  static Scheduler schedulerOf(BackgroundJobScheduler backgroundJobScheduler) throws Exception {
    // Ties every test here to the private field name schedulerFactory; renaming it makes
    // getDeclaredField throw NoSuchFieldException.
    Field factory = BackgroundJobScheduler.class.getDeclaredField("schedulerFactory");
    factory.setAccessible(true);
    return ((SchedulerFactoryBean) factory.get(backgroundJobScheduler)).getScheduler();
  }

  @AfterEach
  void stop() throws Exception {
    // Waits for running jobs before the context closes; tests that have already shut the scheduler
    // down reach this call too.
    scheduler.shutdown(true);
    context.close();
  }

  @Test
  void runsEnabledJobsWithInjectedBeansInsideSpans() throws Exception {
    // RecordingJob fires every second and counts the latch down only through its @Autowired field,
    // so a count within 20 seconds shows it was scheduled and injected.
    assertTrue(context.getBean(CountDownLatch.class).await(20, TimeUnit.SECONDS));
    // Jobs are keyed by their class name, and a bean whose isEnabled is false must leave no stored
    // job.
    assertFalse(scheduler.checkExists(new JobKey(DisabledJob.class.getName())));
    // Waiting for running jobs lets their spans end before the finished spans are read.
    scheduler.shutdown(true);
    assertTrue(spans.getFinishedSpanItems().stream().anyMatch(span -> span.getName().equals("QuartzJob")));
  }

  @Test
  void createJobKeepsStoredJobsAndWrapsSchedulerErrors() throws Exception {
    BackgroundJobScheduler backgroundJobScheduler = context.getBean(BackgroundJobScheduler.class);
    String jobName = RecordingJob.class.getName();

    // RecordingJob is already stored with its every-second cron, so the noon expression passed
    // here must not replace it, as the next assertion checks.
    backgroundJobScheduler.createJob(RecordingJob.class, "0 0 12 * * ?");
    assertEquals("* * * * * ?",
        ((CronTrigger) scheduler.getTrigger(new TriggerKey(jobName))).getCronExpression());

    // An unparseable cron expression must come back as a RuntimeException.
    assertThrows(RuntimeException.class, () -> backgroundJobScheduler.createJob(DisabledJob.class, "not a cron"));

    // After this, Quartz refuses new jobs, and createJob is expected to report that as a
    // FatalConfigurationException.
    scheduler.shutdown();
    FatalConfigurationException e = assertThrows(FatalConfigurationException.class,
        () -> backgroundJobScheduler.createJob(DisabledJob.class, "* * * * * ?"));
    // The message is the error code followed by the args array, so the job's class name must be
    // among the args.
    assertTrue(e.getMessage().contains(DisabledJob.class.getName()));
  }

  @Test
  void shutsTheSchedulerDownOnAnotherRefreshOnCloseAndOnAFailedStart() throws Exception {
    BackgroundJobScheduler backgroundJobScheduler = context.getBean(BackgroundJobScheduler.class);
    // A second refresh event must shut down the scheduler the first start made.
    backgroundJobScheduler.onStart(new ContextRefreshedEvent(context));
    assertTrue(scheduler.isShutdown());
    // Read again after the refresh, since the factory field may now hold a different scheduler,
    // which closing the context must also stop.
    Scheduler restarted = schedulerOf(backgroundJobScheduler);
    context.close();
    assertTrue(restarted.isShutdown());

    // A context whose only extra job has an unparseable cron: refresh must fail and still leave
    // its scheduler shut down.
    AnnotationConfigApplicationContext failing = new AnnotationConfigApplicationContext();
    failing.register(QuartzSpringConfig.class, TestApplication.class);
    // Registered under BackgroundJob.class; the anonymous RecordingJob keeps its execute but swaps
    // in the bad cron.
    failing.registerBean(BackgroundJob.class, () -> new RecordingJob() {
      @Override
      public String getCronExpression() {
        return "not a cron";
      }
    });
    List<BackgroundJobScheduler> refreshed = new ArrayList<>();
    // Fetches the bean inside the listener, while the refresh is still under way; refreshed.get(0)
    // is the first one fetched.
    failing.addApplicationListener(event -> refreshed.add(failing.getBean(BackgroundJobScheduler.class)));
    assertThrows(RuntimeException.class, failing::refresh);
    assertTrue(schedulerOf(refreshed.get(0)).isShutdown());
  }

  /**
   * Runs the PostgreSQL script from the Quartz jar as one string; the PostgreSQL driver accepts
   * several semicolon-separated statements in a single execute.
   */
  static void createQuartzTables(DataSource dataSource) throws Exception {
    String script = new String(Scheduler.class.getResourceAsStream(
        "/org/quartz/impl/jdbcjobstore/tables_postgres.sql").readAllBytes(), StandardCharsets.UTF_8);
    try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
      statement.execute(script);
    }
  }

  /**
   * Supplies what the application would: the DataSourceConfig naming the JNDI entry that start
   * binds, the latch, and one enabled and one disabled job.
   */
  @Configuration
  static class TestApplication {

    @Bean
    DataSourceConfig dataSourceConfig() {
      return new DataSourceConfig(ExampleApplication.JNDI_NAME, DatabaseType.POSTGRESQL);
    }

    @Bean
    CountDownLatch runs() {
      // One run is enough for the first test's await.
      return new CountDownLatch(1);
    }

    @Bean
    RecordingJob recordingJob() {
      return new RecordingJob();
    }

    @Bean
    DisabledJob disabledJob() {
      return new DisabledJob();
    }
  }

  /**
   * Its latch field is filled only by injection, so a count down shows that the job instance went
   * through Spring.
   */
  public static class RecordingJob implements BackgroundJob {

    @Autowired
    private CountDownLatch runs;

    @Override
    public String getCronExpression() {
      return "* * * * * ?";
    }

    @Override
    public void execute(JobExecutionContext context) {
      runs.countDown();
    }
  }
}
