/*
 * Starts each named span at once and hands back a CloseableSpan whose close ends it.
 */
package com.torneno.tracing;

import io.opentelemetry.api.trace.Tracer;

public class SafeTracer {

  private final Tracer tracer;

  public SafeTracer(Tracer tracer) {
    this.tracer = tracer;
  }

  public CloseableSpan createCloseableSpan(String name) {
    return new CloseableSpan(tracer.spanBuilder(name).startSpan());
  }
}
