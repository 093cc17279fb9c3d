package IxriRo;

import java.util.Map;

public interface RecordBuilder {
    /**
     * Builds a result from the given driver-specific map.
     */
    BaseDataAccess2.Result build(Map driverSpecific) throws Exception;
}
