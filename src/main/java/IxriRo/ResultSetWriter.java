/*
 * A result set whose row values and name can be set by callers.
 */
package IxriRo;

import cdata.sql.IResultSet;

interface ResultSetWriter extends IResultSet
{
    public void setValues(Object[] values);

    public void setName(String name) throws Exception;
}
