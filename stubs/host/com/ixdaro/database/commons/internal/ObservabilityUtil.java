// Stand-in for the host framework: tracing helpers over OpenTelemetry's global tracer.
package com.ixdaro.database.commons.internal;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Builds spans from {@link GlobalOpenTelemetry}'s tracer (a no-op one unless an SDK is set). */
public final class ObservabilityUtil {

  private ObservabilityUtil() {}

  private static Tracer tracer() {
    return GlobalOpenTelemetry.getTracer("ixdaro-directquery");
  }

  /** A span builder whose parent is the given span (or the current one when null). */
  public static SpanBuilder buildSpanNotStarted(Span parent, String name) {
    return tracer()
        .spanBuilder(name)
        .setParent(parent == null ? Context.current() : Context.current().with(parent));
  }

  /** As {@link #buildSpanNotStarted(Span, String)}, with the query tags as attributes. */
  public static SpanBuilder buildSpanNotStarted(Span parent, String name, Map<String, String> tags) {
    final SpanBuilder builder = buildSpanNotStarted(parent, name);
    if (tags != null) {
      tags.forEach((k, v) -> builder.setAttribute("tag." + k, v));
    }
    return builder;
  }

  /** Runs the action in a new span, recording a failure on it. */
  public static void runInSpan(SpanBuilder spanBuilder, Runnable action) {
    supplyInSpan(
        spanBuilder,
        () -> {
          action.run();
          return null;
        });
  }

  /** Computes the result in a new span, recording a failure on it. */
  public static <T> T supplyInSpan(SpanBuilder spanBuilder, Supplier<T> supplier) {
    final Span span = spanBuilder.startSpan();
    try (Scope scope = span.makeCurrent()) {
      return supplier.get();
    } catch (RuntimeException e) {
      span.recordException(e);
      throw e;
    } finally {
      span.end();
    }
  }

  /** The tags plus the current trace context, as the global propagator writes it. */
  public static Map<String, String> propagateTraceInTags(Map<String, String> tags) {
    final Map<String, String> result = new HashMap<>(tags);
    GlobalOpenTelemetry.getPropagators()
        .getTextMapPropagator()
        .inject(Context.current(), result, Map::put);
    return result;
  }
}
