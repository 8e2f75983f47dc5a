/*
 * main works in a set order: the exporter is registered globally and the DataSource bound before
 * the context refreshes, so both are in place when QuartzSpringConfig loads. The tests reuse
 * registerGlobalSpanExporter, bindPrimaryDataSource and the job classes. The jobs get their
 * dependencies only through @Autowired fields.
 */
package com.torneno.quartz.example;

import com.torneno.quartz.BackgroundJob;
import com.torneno.quartz.QuartzSpringConfig;
import com.torneno.rdbms.datasource.DataSourceConfig;
import com.torneno.rdbms.datasource.DatabaseType;

import io.opentelemetry.exporter.logging.LoggingSpanExporter;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;
import io.opentelemetry.sdk.trace.export.SpanExporter;

import java.time.Clock;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.postgresql.ds.PGSimpleDataSource;
import org.quartz.JobExecutionContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Plays the application that loads QuartzSpringConfig: it binds the primary DataSource in JNDI,
 * as an application server would, registers an OpenTelemetry SDK that prints every ended span, and
 * hands in its DataSourceConfig and BackgroundJob beans. It runs until it is stopped.
 */
@Configuration
public class ExampleApplication {

  /**
   * Both bound in JNDI and handed in through DataSourceConfig, so the two uses must stay equal.
   */
  public static final String JNDI_NAME = "PrimaryDataSource";

  /**
   * The primary database; -DjdbcUrl=... points it elsewhere.
   */
  public static final String JDBC_URL =
      System.getProperty("jdbcUrl", "jdbc:postgresql://127.0.0.1:5432/test?user=postgres");

  public static void main(String[] args) throws Exception {
    registerGlobalSpanExporter(LoggingSpanExporter.create());
    bindPrimaryDataSource();
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    context.register(QuartzSpringConfig.class, ExampleApplication.class);
    // Closes the context when the JVM exits, for example on Ctrl+C; nothing else ends the program.
    context.registerShutdownHook();
    context.refresh();
  }

  /**
   * Every span is handed to the exporter as soon as it ends.
   */
  public static void registerGlobalSpanExporter(SpanExporter exporter) {
    // SimpleSpanProcessor exports each span as it ends; registering a second global instance
    // fails, which is why the test resets first.
    OpenTelemetrySdk.builder()
        .setTracerProvider(SdkTracerProvider.builder().addSpanProcessor(SimpleSpanProcessor.create(exporter)).build())
        .buildAndRegisterGlobal();
  }

  /**
   * rebind replaces any earlier binding, so every test can bind again; InitialContext throws
   * NoInitialContextException unless a JNDI provider is configured.
   */
  public static PGSimpleDataSource bindPrimaryDataSource() throws NamingException {
    PGSimpleDataSource dataSource = new PGSimpleDataSource();
    dataSource.setUrl(JDBC_URL);
    new InitialContext().rebind(JNDI_NAME, dataSource);
    // Returned so that the caller can create Quartz's tables through it.
    return dataSource;
  }

  @Bean
  public DataSourceConfig dataSourceConfig() {
    return new DataSourceConfig(JNDI_NAME, DatabaseType.POSTGRESQL);
  }

  @Bean
  public Clock clock() {
    return Clock.systemDefaultZone();
  }

  @Bean
  public ClockJob clockJob() {
    return new ClockJob();
  }

  @Bean
  public DatabaseJob databaseJob() {
    return new DatabaseJob();
  }

  @Bean
  public DisabledJob disabledJob() {
    return new DisabledJob();
  }

  /**
   * Fires at seconds 0, 5, 10 and so on of every minute and prints the injected clock's instant.
   */
  public static class ClockJob implements BackgroundJob {

    @Autowired
    private Clock clock;

    @Override
    public String getCronExpression() {
      return "0/5 * * * * ?";
    }

    @Override
    public void execute(JobExecutionContext context) {
      System.out.println("ClockJob: the injected clock reads " + clock.instant());
    }
  }

  public static class DatabaseJob implements BackgroundJob {

    @Autowired
    private DataSourceConfig dataSourceConfig;

    @Override
    public String getCronExpression() {
      // Fires at seconds 0, 7, ..., 56, then at 0 of the next minute, so runs are 7 seconds apart
      // except a 4-second gap at each minute boundary.
      return "0/7 * * * * ?";
    }

    @Override
    public void execute(JobExecutionContext context) {
      System.out.println("DatabaseJob: the injected DataSourceConfig names "
          + dataSourceConfig.getPrimaryDatabaseType() + " at " + dataSourceConfig.getPrimaryDataSourceKey());
    }
  }

  /**
   * Its isEnabled returns false, so its every-second cron and execute must never be scheduled,
   * which BackgroundJobSchedulerTest checks.
   */
  public static class DisabledJob implements BackgroundJob {

    @Override
    public String getCronExpression() {
      return "* * * * * ?";
    }

    @Override
    public boolean isEnabled() {
      return false;
    }

    @Override
    public void execute(JobExecutionContext context) {
      System.out.println("DisabledJob ran, though it is disabled");
    }
  }
}
