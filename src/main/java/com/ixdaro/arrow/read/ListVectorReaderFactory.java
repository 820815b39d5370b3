package com.ixdaro.arrow.read;

import com.ixdaro.arrow.read.record.ArrowVectorReader;

import java.util.function.Function;

import org.apache.arrow.vector.complex.ListVector;

/**
 * Factory function to build an {@link ArrowVectorReader} reader from a {@link ListVector}
 *
 */
public interface ListVectorReaderFactory extends Function<ListVector, ArrowVectorReader> {

}
