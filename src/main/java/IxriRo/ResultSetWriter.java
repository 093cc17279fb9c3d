package IxriRo;

import cdata.sql.IResultSet;

interface ResultSetWriter extends ResultSetBase, IResultSet
{
    public void setValues(Object[] values);

    public void setName(String name) throws Exception;
}
