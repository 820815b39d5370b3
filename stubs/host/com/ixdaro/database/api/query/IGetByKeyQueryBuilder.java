// Stand-in for the host framework: runner interface of a get-by-key query.
package com.ixdaro.database.api.query;

import com.qfs.store.record.IRecordReader;

/** Runner interface of a {@link GetByKeyQuery}. */
public interface IGetByKeyQueryBuilder {

  /** Runs a get-by-key query. */
  interface IGetByKeyQueryRunner {

    /** Returns the record of the key, or {@code null} when there is none. */
    IRecordReader run();
  }
}
