/*
 * A callback interface that receives parsed named values, error messages and typed parameters.
 */
package IxriRo;

interface ValueListener {

    void onValue(String name, ParsedValue value);

    void onError(String message);

    void addParameter(String param, int type, String value);
}
