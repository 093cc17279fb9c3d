/*
 * Concrete connection that adds nothing and inherits all behavior from BaseConnection.
 */
package WelvaLor;

import IxriRo.BaseConnection;

public class DefaultConnection extends BaseConnection {

}
