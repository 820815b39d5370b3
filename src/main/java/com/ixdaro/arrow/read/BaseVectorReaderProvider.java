/*
 * Maps an Arrow vector and a local content type to an ArrowVectorReader using two immutable lookup
 * tables keyed by the pair of concrete vector class and ExtendedContentType. resolveBaseReader
 * branches on the Arrow type id of the field description. List vectors go to the array table,
 * keyed by the class of the list's inner data vector, and every other vector goes to the scalar
 * table, keyed by the vector's own class. Each branch first checks that the local type's
 * array-ness matches, then falls back to a generic object reader when the pair is absent. The
 * tables hold factories, so each call builds a new reader.
 */
package com.ixdaro.arrow.read;

import com.ixdaro.arrow.read.record.ArrowBooleanVectorReader;
import com.ixdaro.arrow.read.record.ArrowDoubleFromIntVectorReader;
import com.ixdaro.arrow.read.record.ArrowDoubleFromLongVectorReader;
import com.ixdaro.arrow.read.record.ArrowDoubleVectorReader;
import com.ixdaro.arrow.read.record.ArrowFloatVectorReader;
import com.ixdaro.arrow.read.record.ArrowIntFromLongVectorReader;
import com.ixdaro.arrow.read.record.ArrowIntVectorReader;
import com.ixdaro.arrow.read.record.ArrowLocalDateTimeVectorReader;
import com.ixdaro.arrow.read.record.ArrowLocalDateVectorReader;
import com.ixdaro.arrow.read.record.ArrowLongFromDecimalVectorReader;
import com.ixdaro.arrow.read.record.ArrowLongFromDoubleVectorReader;
import com.ixdaro.arrow.read.record.ArrowLongVectorReader;
import com.ixdaro.arrow.read.record.ArrowObjectVectorReader;
import com.ixdaro.arrow.read.record.ArrowStringVectorReader;
import com.ixdaro.arrow.read.record.ArrowTimeMicroVectorReader;
import com.ixdaro.arrow.read.record.ArrowTimeNanoVectorReader;
import com.ixdaro.arrow.read.record.ArrowTimeStampVectorReader;
import com.ixdaro.arrow.read.record.ArrowVectorReader;
import com.ixdaro.arrow.read.record.vector.ArrowDoubleArrayVectorReader;
import com.ixdaro.arrow.read.record.vector.ArrowFloatArrayVectorReader;
import com.ixdaro.arrow.read.record.vector.ArrowIntegerArrayVectorReader;
import com.ixdaro.arrow.read.record.vector.ArrowLongArrayVectorReader;
import com.ixdaro.arrow.read.record.vector.ArrowObjectArrayVectorReader;
import com.ixdaro.arrow.read.record.vector.ArrowStringArrayVectorReader;
import com.ixdaro.type.IFieldType;
import com.qfs.store.ExtendedContentType;
import com.quartetfs.fwk.impl.Pair;

import java.util.Map;

import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.BitVector;
import org.apache.arrow.vector.DateDayVector;
import org.apache.arrow.vector.DecimalVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.Float4Vector;
import org.apache.arrow.vector.Float8Vector;
import org.apache.arrow.vector.IntVector;
import org.apache.arrow.vector.TimeMicroVector;
import org.apache.arrow.vector.TimeNanoVector;
import org.apache.arrow.vector.TimeStampMicroTZVector;
import org.apache.arrow.vector.TimeStampMicroVector;
import org.apache.arrow.vector.TimeStampMilliTZVector;
import org.apache.arrow.vector.TimeStampNanoTZVector;
import org.apache.arrow.vector.TimeStampSecTZVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.complex.ListVector;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.FieldType;

/**
 * Class to chose the appropriate {@link ArrowVectorReader} from a local {@link IFieldType} and an
 * Arrow {@link FieldVector}
 *
 */
public class BaseVectorReaderProvider {

  /**
   * Holds only static members and is never instantiated.
   */
  private BaseVectorReaderProvider() {}

  /**
   * Registry of single reader factories. The key is made of the FieldVector class and the
   * supported contentType
   */
  private static final Map<Pair<Class<? extends FieldVector>, ExtendedContentType>, SingleVectorReaderFactory> SINGLE_READERS_REGISTRY =
      Map.ofEntries(
          Map.entry(
              new Pair<>(BitVector.class, ExtendedContentType.BOOLEAN),
              (SingleVectorReaderFactory) v -> new ArrowBooleanVectorReader((BitVector) v)),
          Map.entry(
              new Pair<>(BigIntVector.class, ExtendedContentType.LONG),
              (SingleVectorReaderFactory) v -> new ArrowLongVectorReader((BigIntVector) v)),
          Map.entry(
              new Pair<>(BigIntVector.class, ExtendedContentType.FLOAT),
              (SingleVectorReaderFactory) v -> new ArrowLongVectorReader((BigIntVector) v)),
          Map.entry(
              new Pair<>(BigIntVector.class, ExtendedContentType.DOUBLE),
              (SingleVectorReaderFactory) v -> new ArrowDoubleFromLongVectorReader((BigIntVector) v)),
          Map.entry(
              new Pair<>(BigIntVector.class, ExtendedContentType.INTEGER),
              (SingleVectorReaderFactory) v -> new ArrowIntFromLongVectorReader((BigIntVector) v)),
          Map.entry(
              new Pair<>(IntVector.class, ExtendedContentType.INTEGER),
              (SingleVectorReaderFactory) v -> new ArrowIntVectorReader((IntVector) v)),
          Map.entry(
              new Pair<>(IntVector.class, ExtendedContentType.LONG),
              (SingleVectorReaderFactory) v -> new ArrowIntVectorReader((IntVector) v)),
          Map.entry(
              new Pair<>(IntVector.class, ExtendedContentType.FLOAT),
              (SingleVectorReaderFactory) v -> new ArrowIntVectorReader((IntVector) v)),
          Map.entry(
              new Pair<>(IntVector.class, ExtendedContentType.DOUBLE),
              (SingleVectorReaderFactory) v -> new ArrowDoubleFromIntVectorReader((IntVector) v)),
          Map.entry(
              new Pair<>(Float8Vector.class, ExtendedContentType.DOUBLE),
              (SingleVectorReaderFactory) v -> new ArrowDoubleVectorReader((Float8Vector) v)),
          Map.entry(
              new Pair<>(Float8Vector.class, ExtendedContentType.LONG),
              (SingleVectorReaderFactory) v -> new ArrowLongFromDoubleVectorReader((Float8Vector) v)),
          Map.entry(
              new Pair<>(DecimalVector.class, ExtendedContentType.LONG),
              (SingleVectorReaderFactory) v -> new ArrowLongFromDecimalVectorReader((DecimalVector) v)),
          Map.entry(
              new Pair<>(DecimalVector.class, ExtendedContentType.DOUBLE),
              (SingleVectorReaderFactory) v -> new ArrowLongFromDecimalVectorReader((DecimalVector) v)),
          Map.entry(
              new Pair<>(Float4Vector.class, ExtendedContentType.FLOAT),
              (SingleVectorReaderFactory) v -> new ArrowFloatVectorReader((Float4Vector) v)),
          Map.entry(
              new Pair<>(Float4Vector.class, ExtendedContentType.DOUBLE),
              (SingleVectorReaderFactory) v -> new ArrowFloatVectorReader((Float4Vector) v)),
          Map.entry(
              new Pair<>(VarCharVector.class, ExtendedContentType.STRING),
              (SingleVectorReaderFactory) v -> new ArrowStringVectorReader((VarCharVector) v)),
          Map.entry(
              new Pair<>(DateDayVector.class, ExtendedContentType.OBJECT),
              (SingleVectorReaderFactory) v -> new ArrowLocalDateVectorReader((DateDayVector) v)),
          Map.entry(
              new Pair<>(TimeStampMicroTZVector.class, ExtendedContentType.OBJECT),
              (SingleVectorReaderFactory) v -> new ArrowTimeStampVectorReader((TimeStampMicroTZVector) v)),
          Map.entry(
              new Pair<>(TimeStampMilliTZVector.class, ExtendedContentType.OBJECT),
              (SingleVectorReaderFactory) v -> new ArrowTimeStampVectorReader((TimeStampMilliTZVector) v)),
          Map.entry(
              new Pair<>(TimeStampNanoTZVector.class, ExtendedContentType.OBJECT),
              (SingleVectorReaderFactory) v -> new ArrowTimeStampVectorReader((TimeStampNanoTZVector) v)),
          Map.entry(
              new Pair<>(TimeStampSecTZVector.class, ExtendedContentType.OBJECT),
              (SingleVectorReaderFactory) v -> new ArrowTimeStampVectorReader((TimeStampSecTZVector) v)),
          Map.entry(
              new Pair<>(TimeMicroVector.class, ExtendedContentType.OBJECT),
              (SingleVectorReaderFactory) v -> new ArrowTimeMicroVectorReader((TimeMicroVector) v)),
          Map.entry(
              new Pair<>(TimeNanoVector.class, ExtendedContentType.OBJECT),
              (SingleVectorReaderFactory) v -> new ArrowTimeNanoVectorReader((TimeNanoVector) v)),
          Map.entry(
              new Pair<>(
                  TimeStampMicroVector.class, ExtendedContentType.OBJECT),
              (SingleVectorReaderFactory) v -> new ArrowLocalDateTimeVectorReader((TimeStampMicroVector) v)));

  /**
   * Registry of Arrays readers factories.
   */
  private static final Map<Pair<Class<? extends FieldVector>, ExtendedContentType>, ListVectorReaderFactory> ARRAY_READERS_REGISTRY =
      Map.ofEntries(
          Map.entry(
              new Pair<>(Float8Vector.class, ExtendedContentType.DOUBLE_ARRAY),
              (ListVectorReaderFactory) v -> new ArrowDoubleArrayVectorReader(v, (Float8Vector) v.getDataVector())),
          Map.entry(
              new Pair<>(Float4Vector.class, ExtendedContentType.FLOAT_ARRAY),
              (ListVectorReaderFactory) v -> new ArrowFloatArrayVectorReader(v, (Float4Vector) v.getDataVector())),
          Map.entry(
              new Pair<>(BigIntVector.class, ExtendedContentType.LONG_ARRAY),
              (ListVectorReaderFactory) v -> new ArrowLongArrayVectorReader(v, (BigIntVector) v.getDataVector())),
          Map.entry(
              new Pair<>(IntVector.class, ExtendedContentType.INTEGER_ARRAY),
              (ListVectorReaderFactory) v -> new ArrowIntegerArrayVectorReader(v, (IntVector) v.getDataVector())),
          Map.entry(
              new Pair<>(VarCharVector.class, ExtendedContentType.STRING_ARRAY),
              (ListVectorReaderFactory) v -> new ArrowStringArrayVectorReader(v, (VarCharVector) v.getDataVector())));

  /**
   * Create a reader for the mapping between the {@link IFieldType ContentType} and an a matching
   * {@link FieldVector}
   *
   * @param remoteTypeDesc Arrow type description
   * @param localType Local qfs content type
   * @param vector the vector to read
   * @return the resolved {@link ArrowVectorReader}
   */
  public static ArrowVectorReader resolveBaseReader(FieldType remoteTypeDesc, IFieldType localType, FieldVector vector) {

    // The local content type drives both the array-or-scalar check and the second half of every
    // lookup key.
    ExtendedContentType contentType = localType.getContentType();
    // The branch is chosen by the Arrow type id of the field description, not by the Java class of
    // the vector. A List id makes the vector be cast to ListVector, and that cast throws
    // ClassCastException if the vector is of another class.
    ArrowType.ArrowTypeID remoteType = remoteTypeDesc.getType().getTypeID();
    if (ArrowType.ArrowTypeID.List.equals(remoteType)) {
      return resolveArrayReader((ListVector) vector, contentType);
    }
    // Every non-List type id goes to the scalar table, and a vector class missing from it falls
    // back to ArrowObjectVectorReader.
    return resolveSingleReader(vector, contentType);
  }

  private static ArrowVectorReader resolveArrayReader(ListVector vector, ExtendedContentType contentType) {
    // A List remote column must map to an array local type such as DOUBLE_ARRAY, so a scalar local
    // type is rejected before any lookup.
    if(!contentType.isArray()) {
      throw new IllegalStateException("Expecting an array type but got " + contentType);
    }
    // ListVector wrap another vector that can only be retrieved though the dataVector getter.
    FieldVector dataVector = vector.getDataVector();
    // The key uses the exact runtime class of the inner data vector. A subclass of a registered
    // vector class does not match and takes the fallback.
    var dataVectorClass = dataVector.getClass();
    // Example: a list of Float8Vector values with local DOUBLE_ARRAY gives the key
    // (Float8Vector.class, DOUBLE_ARRAY), which finds the ArrowDoubleArrayVectorReader factory.
    // The same list with local FLOAT_ARRAY finds no entry.
    var key  = new Pair<>(dataVectorClass, contentType);
    // The table comes from Map.ofEntries, so an absent key returns null from get rather than
    // throwing. The null check below relies on this.
    ListVectorReaderFactory readerFactory = ARRAY_READERS_REGISTRY.get(key);
    // Unknown combinations fall back to a generic object array reader.
    if(null == readerFactory) {
      // The fallback receives only the ListVector. The table factories additionally cast the data
      // vector to its concrete class and pass it along.
      return new ArrowObjectArrayVectorReader(vector);
    }
    // The factory builds a new reader over the list and its data vector on every call; nothing is
    // cached.
    return readerFactory.apply(vector);
  }

  private static ArrowVectorReader resolveSingleReader(FieldVector vector, ExtendedContentType contentType) {
    // This check mirrors the array branch: a scalar remote column cannot feed an array local type,
    // so the call throws before any lookup.
    if(contentType.isArray()) {
      throw new IllegalStateException("Expecting a scalar type but got " + contentType);
    }
    // As in the array branch, matching uses the exact runtime class, so subclasses of registered
    // vectors take the fallback.
    var vectorClass = vector.getClass();
    // Example: an IntVector with local DOUBLE gives the key (IntVector.class, DOUBLE) and
    // ArrowDoubleFromIntVectorReader. An IntVector with local STRING has no entry and falls back
    // to ArrowObjectVectorReader.
    var key  = new Pair<>(vectorClass, contentType);
    // Several vector classes are registered under more than one content type, so the same Arrow
    // column can be read differently depending on the local field. Date, time and timestamp
    // vectors appear only under OBJECT.
    SingleVectorReaderFactory readerFactory = SINGLE_READERS_REGISTRY.get(key);
    if(null == readerFactory) {
      // Unknown combinations fall back to a generic object reader.
      return new ArrowObjectVectorReader(vector);
    }
    // The factory casts the vector to the class named in its key, and that cast holds because the
    // lookup matched that exact class.
    return readerFactory.apply(vector);
  }



}
