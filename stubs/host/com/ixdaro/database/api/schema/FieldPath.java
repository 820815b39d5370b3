// Stand-in for the host framework: the path to a field from a query's base table.
package com.ixdaro.database.api.schema;

import java.util.Arrays;
import java.util.List;
import lombok.Value;

/** The references to follow from the base table (none for its own fields), then the field name. */
@Value
public class FieldPath {
  List<String> referencePath;
  String fieldName;

  /** The last element is the field name, the ones before it the references. */
  public static FieldPath of(String... path) {
    return new FieldPath(
        List.of(Arrays.copyOf(path, path.length - 1)), path[path.length - 1]);
  }

  @Override
  public String toString() {
    return referencePath.isEmpty()
        ? fieldName
        : String.join("/", referencePath) + "/" + fieldName;
  }
}
