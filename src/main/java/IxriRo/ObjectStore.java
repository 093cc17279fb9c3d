/*
 * A keyed store of result rows with open, close, get and put operations.
 */
package IxriRo;

interface ObjectStore {

    void open() throws CodedException;

    void close() throws CodedException;

    ResultRow getEntry(String key) throws CodedException;

    void putEntry(String k, ResultRow v) throws CodedException;

}
