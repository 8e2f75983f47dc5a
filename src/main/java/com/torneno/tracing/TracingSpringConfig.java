package com.torneno.tracing;

import io.opentelemetry.api.GlobalOpenTelemetry;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spans go wherever the application has registered its global OpenTelemetry; without one they are
 * dropped.
 */
@Configuration
public class TracingSpringConfig {

  @Bean
  public SafeTracer safeTracer() {
    // The tracer is fetched when the bean is made, so register the global OpenTelemetry before the
    // context refreshes, as the example does.
    return new SafeTracer(GlobalOpenTelemetry.getTracer("com.torneno.tracing"));
  }
}
