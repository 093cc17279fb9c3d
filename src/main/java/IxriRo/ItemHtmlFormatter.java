/*
 * Renders every attribute of a feed item as a two-column HTML table whose rows are sorted by
 * attribute name. Names and values are escaped through FeedUtils.escape.
 */
package IxriRo;

import java.util.Arrays;
import java.util.Vector;

class ItemHtmlFormatter implements ItemFormatter {
    @Override
    public String format(ResultRow row, String[] args) throws CodedException {
        String outStr = "<table>";
        // The row must be a ResultRow2, or the cast fails with ClassCastException.
        FeedItem item = ((ResultRow2)row).getItem();
        Vector names = item.getAttributeNames("*", false);
        String[] sortedNames = new String[names.size()];

        for(int index = 0; index < names.size(); ++index) {
            sortedNames[index] = (String)names.elementAt(index);
        }

        // Sorting gives a stable row order whatever order the item returns names in.
        Arrays.sort(sortedNames);

        for(int index = 0; index < sortedNames.length; ++index) {
            String cell = "";
            Vector values = item.getAttributeValues(sortedNames[index], false);
            // An attribute with more than one value gets a nested one-column table, one row per
            // value.
            if(values != null && values.size() > 1) {
                cell = cell + "<table>";

                for(int valueIndex = 0; valueIndex < values.size(); ++valueIndex) {
                    cell = cell + "<tr><td>" + FeedUtils.escape((String)values.elementAt(valueIndex)) + "</td></tr>";
                }

                cell = cell + "</table>";
            } else {
                // A single-valued or empty attribute is read through the row rather than the
                // item's value list.
                String value = row.getAttribute(sortedNames[index]);
                cell = value == null ? null : FeedUtils.escape(value);
            }

            outStr = outStr + "<tr><td>" + FeedUtils.escape(sortedNames[index]) + "</td><td>" + cell + "</td></tr>";
        }

        outStr = outStr + "</table>";
        return outStr;
    }

    @Override
    public String getInfo() {
        return "<rsb:info title='[item.*]' descr='Formats the attributes of an item as a HTML table.'/>";
    }
}
