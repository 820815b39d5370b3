package com.ixdaro.arrow.read;

import com.ixdaro.arrow.read.record.ArrowVectorReader;

import java.util.function.Function;

import org.apache.arrow.vector.FieldVector;

/**
 * Factory function to build an {@link ArrowVectorReader} reader from a single {@link FieldVector}
 *
 */
public interface SingleVectorReaderFactory extends Function<FieldVector, ArrowVectorReader> {

}
