/*
 * Waits, as a Callable, for a BigQuery query job to finish and returns the table that holds its
 * results, polling with fixed retry options.
 */
package com.ixdaro.database.bigquery.private_.query;

import com.google.cloud.RetryOption;
import com.google.cloud.bigquery.Job;
import com.google.cloud.bigquery.TableId;

import java.util.concurrent.Callable;

import org.threeten.bp.Duration;

public class BigqueryJobExecution implements Callable<TableId> {

  /**
   * Successive waits therefore run 100, 150, 225 ms and so on; no maximum delay or total timeout
   * is set here.
   */
  private static final RetryOption[] DEFAULT_RETRY_OPTIONS = {
      // 100 ms initial retry delay, multiplied by 1.5 on each retry.
      RetryOption.initialRetryDelay(Duration.ofMillis(100)),
      RetryOption.retryDelayMultiplier(1.5)};
  private final Job queryJob;

  @Override
  public TableId call() throws Exception {
    return BigqueryQueryUtil
        .getResultTable(this.queryJob, DEFAULT_RETRY_OPTIONS);
  }

  public BigqueryJobExecution(final Job queryJob) {
    this.queryJob = queryJob;
  }
}
