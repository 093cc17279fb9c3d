package IxriRo;

import java.util.ArrayList;

/**
 * The bounds of one range expression, all of which hold.
 */
@SuppressWarnings("serial")
public class RangeList extends ArrayList<RangeBound> {
}
