package IxriRo;

/**
 * Adds no members of its own beyond BaseMarker.
 */
public interface DataProvider extends BaseMarker
{
}
