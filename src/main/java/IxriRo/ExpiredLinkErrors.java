/*
 * Marks and detects expired-download-link errors, either by attaching an ExpiredLinkBehavior to a
 * DriverException or by the DOWNLOAD_LINK_EXPIRED error code.
 */
package IxriRo;

import cdata.sql.DriverException;
import cdata.sql.ErrorBehavior;
import cdata.sql.ErrorRecord;

public class ExpiredLinkErrors extends DriverErrors {
    public static class ExpiredLinkBehavior extends ErrorBehavior {}

    public static DriverException createExpiredLinkException(ErrorRecord err) {
        return new DriverException(err).setBehavior(new ExpiredLinkBehavior());
    }

    public static boolean isExpiredLinkError(CodedException ex) {
        // A DriverException is judged only by its behavior, so its code is ignored; other
        // exceptions fall back to the code.
        if (ex instanceof DriverException) {
            ErrorBehavior behavior = ((DriverException)ex).getBehavior();
            return behavior instanceof ExpiredLinkBehavior;
        }
        return "DOWNLOAD_LINK_EXPIRED".equals(ex.getCode());
    }
}
