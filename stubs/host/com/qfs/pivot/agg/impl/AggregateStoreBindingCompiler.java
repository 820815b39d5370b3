// Stand-in for the host framework: combines column bindings into one store binding.
package com.qfs.pivot.agg.impl;

import com.qfs.agg.IAggregationBinding;
import com.qfs.pivot.agg.IAggregateStore;
import com.qfs.pivot.agg.IAggregateStoreBinding;

/** Builds the {@link IAggregateStoreBinding} that applies each column binding in turn. */
public final class AggregateStoreBindingCompiler {

  private AggregateStoreBindingCompiler() {}

  public static IAggregateStoreBinding getBinding(
      IAggregateStore store, IAggregationBinding[] columnBindings) {
    final IAggregationBinding[] bindings = columnBindings.clone();
    return new IAggregateStoreBinding() {
      @Override
      public void copy(int from, int to) {
        for (IAggregationBinding b : bindings) {
          b.copy(from, to);
        }
      }

      @Override
      public void aggregate(int from, int to) {
        for (IAggregationBinding b : bindings) {
          b.aggregate(from, to);
        }
      }
    };
  }
}
