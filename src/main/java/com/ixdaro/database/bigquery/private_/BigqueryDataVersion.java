/*
 * Represents one data version backed by BigQuery. It holds the plugin configuration alongside the
 * schema, epoch and dictionary provider passed to its parent. Each call to getQueryRunner builds a
 * new runner around this version. Time travel information is snapshotted only when the configured
 * settings enable time travel; otherwise null is returned.
 */
package com.ixdaro.database.bigquery.private_;

import com.ixdaro.database.bigquery.internal.BigqueryConfiguration;
import com.ixdaro.database.bigquery.private_.query.BigqueryQueryRunner;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelInformation;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelService;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.database.sql.internal.version.impl.ISqlTimeTravelServiceFactory;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.qfs.multiversion.IEpoch;

import jakarta.annotation.Nullable;

/**
 * {@link ASqlDataVersion} implementation connecting to a BigQuery instance.
 */
public class BigqueryDataVersion extends ASqlDataVersion {

	/** Configuration of the plugin */
	private final BigqueryConfiguration configuration;

	/** Time travel service */
	private final ITimeTravelService.ITimestampTimeTravelService timeTravelService;

	/**
	 * @param configuration
	 *            Configuration object of the plugin
	 * @param dataSchema
	 *            databaseSchema of the release
	 * @param epoch
	 *            epoch of the release
	 * @param dictionaryProvider
	 *            Domain dictionary provider
	 */
	public BigqueryDataVersion(
			final BigqueryConfiguration configuration,
			final SqlDataSchema dataSchema,
			final IEpoch epoch,
			final IDomainDictionaryProvider dictionaryProvider,
			ISqlTimeTravelServiceFactory<ITimeTravelService.ITimestampTimeTravelService> timeTravelServiceFactory
	) {
		super(dataSchema, epoch, dictionaryProvider);
		this.configuration = configuration;
		// The time travel service is built once per version from this version's schema, so every
		// later snapshot refers to that same schema.
		this.timeTravelService = timeTravelServiceFactory.build(dataSchema);
	}

	@Override
	public BigqueryQueryRunner getQueryRunner() {
		// No runner is cached, so each caller gets its own instance bound to this version.
		return new BigqueryQueryRunner(this);
	}

	@Override
	@Nullable
	public ITimeTravelInformation getTimeTravelInformation() {
		// The flag is checked on every call and a fresh snapshot is taken each time; callers must
		// handle the null returned when time travel is off.
		if (getConfiguration().getSettings().useTimeTravel()) {
			return this.timeTravelService.takeTimeTravelInformationSnapshot();
		}
		return null;
	}

	@Override
	public BigqueryConfiguration getConfiguration() {
		return this.configuration;
	}

}
