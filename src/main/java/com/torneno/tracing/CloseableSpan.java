package com.torneno.tracing;

import io.opentelemetry.api.trace.Span;

/**
 * A started span that close ends.
 */
public class CloseableSpan implements AutoCloseable {

  private final Span span;

  /**
   * Package-private, so spans reach callers already started through SafeTracer.
   */
  CloseableSpan(Span span) {
    this.span = span;
  }

  @Override
  public void close() {
    span.end();
  }
}
