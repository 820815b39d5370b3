/*
 * Fetches a single record by key from BigQuery. run first applies the configured get-by-key
 * behavior, then opens a tracing span. Under that span it builds SQL from the query and key
 * through the unified query model, creates a job and returns the reader for the single resulting
 * record. Exceptions are recorded on the span and rethrown, and the span ends in every case.
 */
package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.commons.internal.query.QueryUtil;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.commons.internal.query.runner.GetByKeyRunnableQuery;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.google.cloud.bigquery.JobInfo;
import com.qfs.store.record.IRecordReader;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import java.util.List;
import java.util.logging.Logger;

public class BigqueryGetByKeyQueryRunner implements IGetByKeyQueryBuilder.IGetByKeyQueryRunner {

  private static final Logger LOGGER = Logger
      .getLogger(BigqueryGetByKeyQueryRunner.class.getName());

  private final BigqueryDataVersion version;
  private final GetByKeyQuery query;
  private final List<Object> key;

  @Override
  public IRecordReader run() {
    // Runs before the span is opened, so anything it logs or throws is not recorded on the span.
    QueryUtil.behaviorOnGetByKeyQuery(
        LOGGER,
        version.getDatabaseId(),
        query,
        version.getConfiguration().getSettings().getByKeyBehavior());

    final Span span = ObservabilityUtil
        .buildSpanNotStarted(
            Span.current(),
            "DirectQuery get-by-key query",
            this.query.getQueryTags())
        .setAttribute("dq-get-by-key-query", this.query.describe())
        .setAttribute("database", "bigquery")
        .startSpan();
    LOGGER.fine(() -> "Executing query : " + this.query.describe());

    try (final Scope scope = span.makeCurrent()) {
      // SQL generation happens inside doRun, under the span's scope, so a failure while generating
      // SQL is recorded on the span too.
      return doRun();
    } catch (final Exception ex) {
      span.recordException(ex);
      throw ex;
    } finally {
      span.end();
    }
  }

  private IRecordReader doRun() {
    final ComputedQueryWithNamedParameters query = this.generateSqlQuery();

    final JobInfo jobInfo = BigqueryQueryUtil
        .createQueryJobInfo(this.version.getConfiguration(), query.getQuery());
    // Span.current() is the get-by-key span made current in run, so the job id and SQL go on that
    // span.
    Span.current()
        .setAttribute("bigquery-job-id", jobInfo.getJobId().toString())
        .setAttribute("sql-query", query.getQuery().getSql())
        .setAttribute("sql-query-params",
            query.getQuery().getParameters().toString());

    return BigqueryQueryUtil
        .runQueryForSingleRecord(this.version.getConfiguration().getBigquery(), query, jobInfo);
  }

  private ComputedQueryWithNamedParameters generateSqlQuery() {
    // The key values are turned into a unified query using this version, and that unified query is
    // then compiled by BigquerySqlUtil.
    final UnifiedApiQuery unifiedQuery = GetByKeyRunnableQuery
        .buildFromVersion(this.version, this.query, this.key)
        .toUnifiedApiQuery();
    return BigquerySqlUtil.compute(this.version, unifiedQuery);
  }

  public BigqueryGetByKeyQueryRunner(
      final BigqueryDataVersion version,
      final GetByKeyQuery query,
      final List<Object> key) {
    this.version = version;
    this.query = query;
    this.key = key;
  }
}
