package com.ixdaro.database.bigquery.private_;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.impl.ASqlVersionAccessor;
import com.ixdaro.database.sql.internal.version.impl.ISqlDataVersionFactory;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;

/**
 * {@link ASqlVersionAccessor} implementation handling switch to BigQuery releases.
 */
public class BigqueryVersionAccessor extends ASqlVersionAccessor<BigqueryDataVersion> {

	/**
	 * @param databaseSchema
	 *            databaseSchema of the release
	 * @param creationContext
	 *            Custom entities used by the plugin
	 * @param dictionaryProvider
	 *            Domain dictionary provider
	 * @param versionFactory
	 *            Factory of {@link BigqueryDataVersion}
	 */
	public BigqueryVersionAccessor(
			final SqlDataSchema databaseSchema,
			final CreationContext creationContext,
			final IDomainDictionaryProvider dictionaryProvider,
			final ISqlDataVersionFactory<BigqueryDataVersion> versionFactory
	) {
		super(creationContext, dictionaryProvider, versionFactory);
		// This runs after super(...), so the creation context, dictionary provider and version
		// factory are already set. Every accessor starts out with a master branch for
		// databaseSchema.
		createMasterBranch(databaseSchema);
	}
}
