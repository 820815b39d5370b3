// Stand-in for the host framework: the auto-vectorizer, which emulates vectors from columns.
package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.commons.api.settings.IDirectQueryEmulatedVectorSettings;
import com.ixdaro.type.IFieldType;
import com.ixdaro.type.StandardTypes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Groups the columns {@code name<delimiter><index>} of one type into one vector field. */
public final class Vectorizer {

  private Vectorizer() {}

  /**
   * When the settings enable it, replaces in {@code fields} each group of at least the threshold
   * of single-column fields named {@code name<delimiter><index>} with the same type by one vector
   * field {@code name}, at the place of the group's first field, its columns ordered by index.
   */
  public static void autoVectorizeFieldsIfEnabled(
      List<ISqlFieldDescription> fields, IDirectQueryEmulatedVectorSettings settings) {
    if (!settings.useAutoVectorizer()) {
      return;
    }
    final Pattern pattern =
        Pattern.compile("(.+)" + Pattern.quote(settings.autoVectorizerDelimiter()) + "(\\d+)");
    final Map<List<Object>, List<ISqlFieldDescription>> groups = new LinkedHashMap<>();
    final Map<ISqlFieldDescription, Integer> indexes = new HashMap<>();
    for (final ISqlFieldDescription field : fields) {
      final Matcher matcher = pattern.matcher(field.getName());
      if (field.getExternalColumns().size() == 1 && matcher.matches()) {
        indexes.put(field, Integer.parseInt(matcher.group(2)));
        groups
            .computeIfAbsent(List.of(matcher.group(1), field.getType()), k -> new ArrayList<>())
            .add(field);
      }
    }
    final Map<ISqlFieldDescription, ISqlFieldDescription> replaced = new HashMap<>();
    groups.forEach(
        (key, group) -> {
          if (group.size() < settings.minThresholdForAutoVectorizer()) {
            return;
          }
          group.sort(Comparator.comparing(indexes::get));
          final ISqlFieldDescription vector =
              MultiColumnVectorFieldDescription.builder()
                  .tableName(group.get(0).getTableName())
                  .name((String) key.get(0))
                  .externalColumns(
                      group.stream()
                          .map(f -> f.getExternalColumns().get(0))
                          .collect(Collectors.toUnmodifiableList()))
                  .type(vectorType((IFieldType) key.get(1)))
                  .build();
          group.forEach(f -> replaced.put(f, vector));
        });
    final List<ISqlFieldDescription> result = new ArrayList<>();
    for (final ISqlFieldDescription field : fields) {
      final ISqlFieldDescription vector = replaced.getOrDefault(field, field);
      if (!result.contains(vector)) {
        result.add(vector);
      }
    }
    fields.clear();
    fields.addAll(result);
  }

  private static IFieldType vectorType(IFieldType elementType) {
    if (elementType.equals(StandardTypes.DOUBLE)
        || elementType.equals(StandardTypes.NULLABLE_DOUBLE)) {
      return StandardTypes.DOUBLE_ARRAY;
    } else if (elementType.equals(StandardTypes.LONG)
        || elementType.equals(StandardTypes.NULLABLE_LONG)) {
      return StandardTypes.LONG_ARRAY;
    } else if (elementType.equals(StandardTypes.STRING)
        || elementType.equals(StandardTypes.NULLABLE_STRING)) {
      return StandardTypes.STRING_ARRAY;
    }
    return StandardTypes.OBJECT_ARRAY;
  }
}
