// Stand-in for the host framework: the base of the DirectQuery database plug-ins.
package io.vallarel.directquery.plugin;

import java.util.List;

/** A DirectQuery plug-in. */
public abstract class DirectQueryPlugin {

  /** Keys under which the host's sum-product aggregation is known. */
  public static final List<String> VALLAREL_SUM_PRODUCT_KEYS = List.of("SUM_PRODUCT");

  public abstract String getName();
}
