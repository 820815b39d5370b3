/*
 * Builds a new BigQuery settings object from the current settings plus newly supplied base and
 * optional emulated-vector settings. The current object is copied through its builder, so it is
 * left untouched.
 */
package com.ixdaro.database.bigquery.internal.settings;

import com.ixdaro.database.bigquery.api.BigqueryDirectQuerySettings;
import com.ixdaro.database.commons.api.settings.IDirectQueryBaseSettings;
import com.ixdaro.database.commons.api.settings.IDirectQueryEmulatedVectorSettings;

import jakarta.annotation.Nullable;

public class SettingsUtil {

    private SettingsUtil() {
        // Protect the default constructor of the class
    }

    public static BigqueryDirectQuerySettings updateSettings(
            BigqueryDirectQuerySettings currentSettings,
            IDirectQueryBaseSettings newBaseSettings,
            @Nullable IDirectQueryEmulatedVectorSettings newEmulatedVectorSettings
    ) {
        // The query timeout, sub-query limit and get-by-key behaviour are always taken from the
        // new base settings, while every other field keeps its current value.
        final BigqueryDirectQuerySettings.BigqueryDirectQuerySettingsBuilder builder = currentSettings
                .toBuilder()
                .externalDatabaseQueryTimeout(newBaseSettings.externalDatabaseQueryTimeout())
                .maxSubQueriesAllowedInMultiStepsQuery(newBaseSettings.maxSubQueriesAllowedInMultiStepsQuery())
                .getByKeyBehavior(newBaseSettings.getByKeyBehavior());

        // When no emulated vector settings are supplied, the auto-vectorizer flag, delimiter and
        // threshold keep their values from currentSettings instead of being reset.
        if (newEmulatedVectorSettings != null) {
            builder
                    .useAutoVectorizer(newEmulatedVectorSettings.useAutoVectorizer())
                    .autoVectorizerDelimiter(newEmulatedVectorSettings.autoVectorizerDelimiter())
                    .minThresholdForAutoVectorizer(newEmulatedVectorSettings.minThresholdForAutoVectorizer());
        }

        return builder.build();
    }
}
