// Stand-in for the host framework: receives the result of a query run asynchronously.
package com.ixdaro.database.api.query;

/**
 * Receives the result of an asynchronous query, then exactly one of {@link #complete()} or
 * {@link #completeExceptionally(Throwable)}.
 *
 * @param <T> the result type
 */
public interface IAsyncResultAcceptor<T> {

  /** Receives the result. */
  void onResult(T result);

  /** Called once all results were delivered. */
  void complete();

  /** Called when the query failed. */
  void completeExceptionally(Throwable error);
}
