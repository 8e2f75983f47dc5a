/*
 * Drives TracingJobListener directly, with a tracer from a local SDK provider whose spans go to an
 * in-memory exporter and with a map-backed JobExecutionContext proxy. Because the provider is
 * local, these tests leave the global OpenTelemetry alone.
 */
package com.torneno.quartz;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torneno.tracing.SafeTracer;

import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.quartz.JobExecutionContext;

class TracingJobListenerTest {

  private final InMemorySpanExporter spans = InMemorySpanExporter.create();
  private final TracingJobListener listener = new TracingJobListener(new SafeTracer(SdkTracerProvider.builder()
      .addSpanProcessor(SimpleSpanProcessor.create(spans)).build().get("test")));

  @Test
  void vetoClosesTheSpan() {
    JobExecutionContext context = newContext();
    listener.jobToBeExecuted(context);
    // A vetoed job never reaches jobWasExecuted, so the veto must end the span started in
    // jobToBeExecuted.
    listener.jobExecutionVetoed(context);
    assertEquals(TracingJobListener.SPAN_NAME, spans.getFinishedSpanItems().get(0).getName());
  }

  @Test
  void finishingWithoutASpanDoesNotThrow() {
    // Without jobToBeExecuted the context holds no span, and finishing must tolerate that.
    assertDoesNotThrow(() -> listener.jobWasExecuted(newContext(), null));
  }

  /**
   * Only put and get, the calls that the listener makes, backed by a map.
   */
  private static JobExecutionContext newContext() {
    Map<Object, Object> data = new HashMap<>();
    // Any method other than put is answered as a get of its first argument.
    return (JobExecutionContext) Proxy.newProxyInstance(JobExecutionContext.class.getClassLoader(),
        new Class<?>[]{JobExecutionContext.class},
        (proxy, method, args) -> method.getName().equals("put") ? data.put(args[0], args[1]) : data.get(args[0]));
  }
}
