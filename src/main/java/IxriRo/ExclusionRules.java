package IxriRo;

import java.util.Collections;
import java.util.List;

/** The transformation exclusion rules of FunctionResolvingModifier (isExcluded); none so far. */
final class ExclusionRules {
  static final List<ColumnRewriter> RULES = Collections.emptyList();

  private ExclusionRules() {
  }
}
