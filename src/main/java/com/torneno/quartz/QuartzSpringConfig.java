/*
 * Declares the Spring beans that wire up background-job scheduling: a scheduler configuration read
 * from its resource bundle, and a BackgroundJobScheduler built from the job beans, the primary
 * data source settings and the tracer supplied by the imported tracing configuration.
 */
package com.torneno.quartz;

import com.torneno.quartz.config.SchedulerConfiguration;
import com.torneno.quartz.config.SchedulerConfigurationApi;
import com.torneno.rdbms.datasource.DataSourceConfig;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.TracingSpringConfig;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({TracingSpringConfig.class})
public class QuartzSpringConfig {

  @Bean
  public SchedulerConfigurationApi schedulerConfigurationApi() {
    return new SchedulerConfiguration();
  }

  // Spring fills the list with every BackgroundJob bean in the context; building the scheduler
  // here starts nothing, as Quartz only starts when the context refresh event reaches it.
  @Bean
  public BackgroundJobScheduler backgroundJobScheduler(
      final List<BackgroundJob> backgroundJobs, final SchedulerConfigurationApi schedulerConfigurationApi,
      final DataSourceConfig dataSourceConfig, final SafeTracer tracer) throws Exception {
    return new BackgroundJobScheduler(backgroundJobs, schedulerConfigurationApi, dataSourceConfig, tracer);
  }
}
