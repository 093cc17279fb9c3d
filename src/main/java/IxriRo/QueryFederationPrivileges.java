/*
 * Privilege table that ignores grants and answers checks from fixed rules: an integer privilege
 * set passes when it shares a bit with a fixed mask, and a single privilege passes only for four
 * listed values. It reports no names, and the name argument never affects an answer.
 */
package IxriRo;

final class QueryFederationPrivileges extends TableDefinition {
    public static final String PROVIDER_NAME = "CData";

    private final int PRIVILEGE_MASK = 0x18;

    public QueryFederationPrivileges() {
        super(PROVIDER_NAME, "QueryFederation", "");
    }

    @Override
    public void grantPrivileges(String name, int privileges) throws Exception {
        // Grants are discarded, so later checks never change.
        return;
    }

    @Override
    public void grantPrivilege(String name, ParamValue privilege) throws Exception {
        return;
    }

    @Override
    public boolean hasPrivileges(String name, int privileges) throws Exception {
        // 0x18 is bits 8 and 16; any request holding either passes, e.g. 24 or 8 gives true and 4
        // gives false.
        return (privileges & PRIVILEGE_MASK) > 0;
    }

    @Override
    public boolean hasPrivilege(String name, ParamValue privilege) throws Exception {
        // Compared by reference against the four constants.
        return privilege == ParamValue.Select_priv
                || privilege == ParamValue.Show_db_priv
                || privilege == ParamValue.Show_view_priv
                || privilege == ParamValue.Execute_priv;
    }

    @Override
    public String[] getNames() {
        return new String[0];
    }
}
