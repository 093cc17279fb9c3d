/*
 * Declares a single step that turns an ordered item into a converted item.
 */
package IxriRo;

interface Converter {
    ConvertedItem convert(OrderedItem orderedItem) throws Exception;
}
