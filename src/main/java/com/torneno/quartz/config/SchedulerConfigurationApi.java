package com.torneno.quartz.config;

/**
 * Tuning values that SchedulerProperties copies into the Quartz properties for either job store.
 */
public interface SchedulerConfigurationApi {

  /**
   * @return the number of threads that can be used to run jobs.
   */
  int getThreadCount();

  /**
   * @return the amount of time, in milliseconds, the scheduler waits when it is idle.
   */
  int getIdleWaitTimeMs();

  /**
   * @return whether or not the scheduler thread should be a daemon thread.
   */
  boolean makeSchedulerThreadDaemon();

  /**
   * @return whether or not the scheduler's worker threads should be daemon threads.
   */
  boolean makeWorkerThreadsDaemons();
}
