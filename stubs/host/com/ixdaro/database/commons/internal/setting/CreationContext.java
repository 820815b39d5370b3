// Stand-in for the host framework: what the host gives a database it creates.
package com.ixdaro.database.commons.internal.setting;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import lombok.Value;

/** The id of the new database and the dictionaries its versions use. */
@Value
public class CreationContext {
  DatabaseId databaseId;
  IDomainDictionaryProvider dictionaryProvider;
}
