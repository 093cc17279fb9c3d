/*
 * A NameBase with no parent, an empty catalog and schema, and type 6; only the exact,
 * case-sensitive string "root" counts as a root name.
 */
package IxriRo;

class RootNameBase extends NameBase {

    @Override
    public String getCatalog() {
        return "";
    }

    @Override
    public String getSchemaName() {
        return "";
    }

    @Override
    public int getType() {
        return 6;
    }

    @Override
    public Record getParent() {
        return null;
    }

    @Override
    public boolean isRootName(String name) {
        return "root".equals(name);
    }
}
