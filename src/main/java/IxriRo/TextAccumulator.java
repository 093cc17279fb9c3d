package IxriRo;

import cdata.sql.ColumnInfo;

/**
 * The accumulator of GROUP_CONCAT (GroupConcatAdapter): the texts of the values, comma separated.
 */
public class TextAccumulator extends AggregateAccumulator {
  /** Adds the value's text; settings and the column's type are the reader's formatting context. */
  public TextAccumulator append(EvaluatorValue value, Object settings, ColumnInfo column) {
    String text = ValueConverter.getValueAsString(value.getValue(), "");
    setValue(isEmpty() ? text : getValue() + "," + text);
    update();
    return this;
  }
}
