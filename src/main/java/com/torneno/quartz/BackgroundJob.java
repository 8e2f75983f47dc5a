package com.torneno.quartz;

import org.quartz.Job;

/**
 * An interface to represent Appian Background Jobs.
 */
public interface BackgroundJob extends Job {

  /**
   * Quartz cron expression for this job, parsed when the scheduler starts.
   */
  String getCronExpression();

  /**
   * Whether or not this background job is able to be run. Returns true by default.
   */
  default boolean isEnabled() {
    return true;
  }
}
