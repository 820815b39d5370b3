package com.ixdaro.database.bigquery.api;

import com.ixdaro.database.commons.api.settings.GetByKeyQueryBehavior;
import com.ixdaro.database.commons.api.settings.IDirectQueryBaseSettings;
import com.ixdaro.database.commons.api.settings.IDirectQueryEmulatedVectorSettings;

import java.time.Duration;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

/** The DirectQuery settings of a BigQuery connection; unset values take the defaults below. */
@Value
@Builder(toBuilder = true)
@Accessors(fluent = true)
public class BigqueryDirectQuerySettings
    implements IDirectQueryBaseSettings, IDirectQueryEmulatedVectorSettings {

  /** Longest time a query job may run on BigQuery. */
  @Builder.Default Duration externalDatabaseQueryTimeout = Duration.ofHours(1);

  /** Most sub-queries a multi-step query may be split into. */
  @Builder.Default int maxSubQueriesAllowedInMultiStepsQuery = 500;

  /** What a get-by-key query does before it runs. */
  @Builder.Default GetByKeyQueryBehavior getByKeyBehavior = GetByKeyQueryBehavior.WARN;

  /** Whether {@code name<delimiter><index>} columns are grouped into vectors. */
  @Builder.Default boolean useAutoVectorizer = true;

  @Builder.Default String autoVectorizerDelimiter = "_";

  /** Fewest columns that make a vector. */
  @Builder.Default int minThresholdForAutoVectorizer = 2;

  /** Whether queries read the tables as of the snapshot's last modification times. */
  @Builder.Default boolean useTimeTravel = false;

  /** Total time, over all retries, to fetch the tables' last modification times. */
  @Builder.Default Duration timeTravelDiscoveryQueryTimeout = Duration.ofSeconds(30);
}
