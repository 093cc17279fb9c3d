/*
 * A SqlFunctionThree bound to the DEFAULT constant.
 */
package IxriRo;

class DefaultSqlFunction extends SqlFunctionThree {

    public DefaultSqlFunction() {
        super(DEFAULT);
    }
}
