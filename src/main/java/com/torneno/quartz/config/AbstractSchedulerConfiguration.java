/*
 * Supplies scheduler settings by looking up fixed keys through the inherited getInt and
 * getBoolean, each paired with a default value. Subclasses choose the resource bundle and the
 * default thread count.
 */
package com.torneno.quartz.config;

import com.torneno.common.config.AbstractConfiguration;

public abstract class AbstractSchedulerConfiguration extends AbstractConfiguration implements
    SchedulerConfigurationApi {

  private static final String THREAD_COUNT_KEY = "threadCount";
  private static final String IDLE_WAIT_TIME_MS_KEY = "idleWaitTimeMs";
  private static final String MAKE_SCHEDULER_THREAD_DAEMON_KEY = "makeSchedulerThreadDaemon";
  private static final String MAKE_WORKER_THREADS_DAEMONS_KEY = "makeWorkerThreadsDaemons";

  /**
   * Used as the scheduler's idle wait when no idleWaitTimeMs is configured: 30000 ms is 30
   * seconds.
   */
  private static final int DEFAULT_IDLE_WAIT_TIME_MS = 30000; // 30 sec
  private static final boolean DEFAULT_MAKE_SCHEDULER_THREAD_DAEMON = false;
  private static final boolean DEFAULT_MAKE_WORKER_THREADS_DAEMONS = false;

  public AbstractSchedulerConfiguration(String resourceBundle) {
    super(resourceBundle, true);
  }

  /**
   * @return the default Thread Count used when none is configured
   */
  protected abstract int getDefaultThreadCount();

  @Override
  public int getThreadCount() {
    // The fallback comes from the subclass, so with SchedulerConfiguration an unset threadCount
    // yields 2.
    return getInt(THREAD_COUNT_KEY, getDefaultThreadCount());
  }

  @Override
  public int getIdleWaitTimeMs() {
    return getInt(IDLE_WAIT_TIME_MS_KEY, DEFAULT_IDLE_WAIT_TIME_MS);
  }

  @Override
  public boolean makeSchedulerThreadDaemon() {
    return getBoolean(MAKE_SCHEDULER_THREAD_DAEMON_KEY, DEFAULT_MAKE_SCHEDULER_THREAD_DAEMON);
  }

  @Override
  public boolean makeWorkerThreadsDaemons() {
    return getBoolean(MAKE_WORKER_THREADS_DAEMONS_KEY, DEFAULT_MAKE_WORKER_THREADS_DAEMONS);
  }
}
