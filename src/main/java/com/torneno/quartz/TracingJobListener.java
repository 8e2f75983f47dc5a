/*
 * Wraps each Quartz job run it is notified of in a tracing span. Before execution it opens a span
 * named QuartzJob and stores it in the job execution context. When the run is vetoed or has
 * finished, finish reads the span back from the context and closes it.
 */
package com.torneno.quartz;

import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;
import com.google.common.annotations.VisibleForTesting;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.listeners.JobListenerSupport;

public class TracingJobListener extends JobListenerSupport {

  @VisibleForTesting
  static final String SPAN_NAME = "QuartzJob";

  @VisibleForTesting
  static final String ASYNC_SPAN_KEY = CloseableSpan.class.getName();

  private final SafeTracer tracer;

  public TracingJobListener(SafeTracer tracer) {
    this.tracer = tracer;
  }

  @Override
  public String getName() {
    return "Tracing Job Listener";
  }

  @Override
  public void jobToBeExecuted(JobExecutionContext context) {
    final CloseableSpan closeableSpan = tracer.createCloseableSpan(SPAN_NAME);
    context.put(ASYNC_SPAN_KEY, closeableSpan);
  }

  @Override
  public void jobExecutionVetoed(JobExecutionContext context) {
    finish(context);
  }

  @Override
  public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
    finish(context);
  }

  /**
   * A missing or wrongly typed span, or a failing close, is caught and printed, so tracing errors
   * are not thrown back to the scheduler.
   */
  private void finish(JobExecutionContext context) {
    try {
      ((CloseableSpan) context.get(ASYNC_SPAN_KEY)).close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
