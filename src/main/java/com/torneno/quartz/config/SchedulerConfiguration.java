/*
 * Concrete scheduler configuration bound to the conf.quartz.scheduler bundle, defaulting to two
 * worker threads when none is configured.
 */
package com.torneno.quartz.config;

public class SchedulerConfiguration extends AbstractSchedulerConfiguration {

  private static final String RESOURCE_BUNDLE = "conf.quartz.scheduler";
  private static final int DEFAULT_THREAD_COUNT = 2;

  public SchedulerConfiguration() {
    super(RESOURCE_BUNDLE);
  }

  @Override
  protected int getDefaultThreadCount() {
    return DEFAULT_THREAD_COUNT;
  }
}
