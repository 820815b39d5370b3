package com.ixdaro.arrow.write;

import com.qfs.store.Types;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.util.Text;

/**
 * {@link IArrowVectorFeeder} for string vectors.
 */
public class StringArrowVectorFeeder implements IArrowVectorFeeder {

  /** Key of this plugin. */
  public static final String PLUGIN_KEY = ArrowVectorsUtil.getPluginKeyFrom(Types.TYPE_STRING);
  private static final long serialVersionUID = 51004L;
  /** Underlying vector. */
  private final VarCharVector vector;

  /**
   * Creates an instance of this plugin.
   *
   * @param allocator Allocator from which to create the underlying vector.
   * @param name      Name of the created vector.
   */
  public StringArrowVectorFeeder(final RootAllocator allocator, final String name) {
    this.vector = new VarCharVector(name, allocator);
  }

  @Override
  public FieldVector getVector() {
    return vector;
  }

  @Override
  public void write(int index, final Object o) {
    if (o == null) {
      // Null is recorded only in the validity buffer, which keeps it apart from any text value.
      this.vector.setNull(index);
    } else {
      // Any non-null object is accepted and stored through its toString(), encoded by Text as
      // UTF-8. setSafe grows the offset and data buffers as needed.
      this.vector.setSafe(index, new Text(o.toString()));
    }
  }

  @Override
  public void reset() {
    this.vector.reset();
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }
}
