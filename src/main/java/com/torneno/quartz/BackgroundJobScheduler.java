package com.torneno.quartz;

import com.torneno.common.config.FatalConfigurationException;
import com.torneno.quartz.config.SchedulerConfigurationApi;
import com.torneno.rdbms.datasource.DataSourceConfig;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.tracing.SafeTracer;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

/**
 * Handles scheduling of all of our background jobs based on a cron expression configured per
 * job in {@link BackgroundJob#getCronExpression}.
 *
 * The Life Cycle
 * ==============
 * A single {@link BackgroundJobScheduler} lives inside of our Spring Context
 * {@link QuartzSpringConfig}. When the application context is refreshed, {@link #onStart} is
 * invoked. It constructs the {@link SchedulerFactoryBean}, creates its job factory with the
 * Application Context so that dependencies can be injected into the {@link BackgroundJob}s,
 * and populates the Quartz Properties from the Scheduling Configuration API and the Data Source
 * Configuration. A Tracing Job Listener is registered for tracing job executions. A scheduler
 * started before is shut down first, and {@link #destroy} shuts the scheduler down when the
 * context closes or its refresh fails.
 *
 * Once the scheduler is started, we stream the collection of Background Jobs, filter them to
 * ensure that they are enabled, and invoke {@link #createJob} on each one.
 *
 * The call to {@link #createJob} does the following:
 * <ul>
 *   <li>
 *     Creates a durable, recoverable {@link JobDetail} identified by the job class name.
 *   </li>
 *   <li>
 *     Creates a {@link CronTrigger}, which provides the schedule to this job.
 *   </li>
 *   <li>
 *     Schedules the Job.
 *   </li>
 * </ul>
 */
public class BackgroundJobScheduler implements ApplicationListener<ApplicationContextEvent>, DisposableBean {

  private static final Logger LOG = LoggerFactory.getLogger(BackgroundJobScheduler.class);

  /**
   * Every node uses the same instance name, which lets them share one clustered scheduler in the
   * database.
   */
  private static final String SCHEDULER_INSTANCE_NAME = BackgroundJobScheduler.class.getName();

  private final List<BackgroundJob> backgroundJobs;
  private final SchedulerConfigurationApi schedulerConfigurationApi;
  private final DataSourceConfig dataSourceConfig;
  private final SafeTracer tracer;

  /**
   * Set only in onStart, so createJob must not run before it.
   */
  private SchedulerFactoryBean schedulerFactory;

  public BackgroundJobScheduler(
      final List<BackgroundJob> backgroundJobs, final SchedulerConfigurationApi schedulerConfigurationApi,
      final DataSourceConfig dataSourceConfig, final SafeTracer tracer) {
    this.backgroundJobs = backgroundJobs;
    this.schedulerConfigurationApi = schedulerConfigurationApi;
    this.dataSourceConfig = dataSourceConfig;
    this.tracer = tracer;
  }

  @VisibleForTesting
  void createJob(Class<? extends BackgroundJob> jobClass, String cronExpression) {
    final String jobClassName = jobClass.getName();

    Scheduler scheduler = schedulerFactory.getScheduler();
    // The key is the class name, so each class has one stored job. It stays stored without a
    // trigger, and it reruns on another node if its node fails mid-run.
    JobDetail jobDetail = JobBuilder.newJob(jobClass).storeDurably().requestRecovery()
        .withIdentity(new JobKey(jobClassName))
        .build();

    // The trigger reuses the job's key name. An invalid cron expression throws here, outside the
    // try block below.
    CronTrigger trigger = TriggerBuilder.newTrigger().withIdentity(new TriggerKey(jobClassName))
        .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression))
        .build();
    try {
      // In the shared JDBC store the job may already exist from another node or an earlier start.
      // That case is ignored, so a changed cron expression never replaces the stored trigger.
      scheduler.scheduleJob(jobDetail, trigger);
      LOG.info("Created a Quartz job for " + jobClass.getName());
    } catch (ObjectAlreadyExistsException e) {
      // The job is already stored in the scheduler.
    } catch (SchedulerException exception) {
      // Any other scheduler error aborts startup.
      FatalConfigurationException fatalConfigurationException = new FatalConfigurationException(
          exception,
          ErrorCode.GENERIC_ERROR,
          new Object[]{"Creation of the Quartz job for " + jobClass.getName() + " has failed"}
      );
      LOG.error(fatalConfigurationException.getMessage(), exception);
      throw fatalConfigurationException;
    }
  }

  @Override
  public void onApplicationEvent(ApplicationContextEvent event) {
    // Only refresh events start the scheduler; stop and close events are ignored.
    if (event instanceof ContextRefreshedEvent) {
      onStart((ContextRefreshedEvent) event);
    }
  }

  @Override
  public void destroy() throws SchedulerException {
    if (schedulerFactory != null) {
      schedulerFactory.destroy();
    }
  }

  @VisibleForTesting
  void onStart(ContextRefreshedEvent contextRefreshedEvent) {
    try {
      destroy();
    } catch (SchedulerException e) {
      throw new IllegalStateException(e);
    }
    schedulerFactory = new SchedulerFactoryBean();
    AutowiringSpringBeanJobFactory jobFactory = new AutowiringSpringBeanJobFactory();

    // Lets the job factory inject Spring beans into the jobs it creates.
    jobFactory.setApplicationContext(contextRefreshedEvent.getApplicationContext());
    schedulerFactory.setJobFactory(jobFactory);

    schedulerFactory.setQuartzProperties(
        SchedulerProperties.getDefaultProperties(
            schedulerConfigurationApi,
            dataSourceConfig,
            SCHEDULER_INSTANCE_NAME
        )
    );
    schedulerFactory.setGlobalJobListeners(new TracingJobListener(tracer));

    // The scheduler is started explicitly below instead of automatically.
    schedulerFactory.setAutoStartup(false);
    try {
      // This factory is not a Spring-managed bean, so afterPropertiesSet must be called by hand to
      // build the scheduler before start.
      schedulerFactory.afterPropertiesSet();
      schedulerFactory.start();
      LOG.info("Started Quartz scheduler");
    } catch (Exception e) {
      // Rethrown unchecked so the context refresh fails.
      throw new IllegalStateException(e);
    }

    // Jobs are scheduled only after the scheduler has started, and disabled jobs are skipped. A
    // failure on one job stops scheduling of the remaining jobs.
    backgroundJobs.stream()
        .filter(BackgroundJob::isEnabled)
        .forEach(job -> createJob(job.getClass(), job.getCronExpression()));
  }
}
