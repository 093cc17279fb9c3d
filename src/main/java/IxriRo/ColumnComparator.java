package IxriRo;

import java.util.Comparator;

/**
 * An interface that provides a sort specification to return sorted Resultsets.
 */
public interface ColumnComparator extends Comparator<RangeBound> {

    /**
     * Retrieves the sort specification.
     * @return The sort specification.
     */
    public EvaluatorContext getSortSpec();

}
