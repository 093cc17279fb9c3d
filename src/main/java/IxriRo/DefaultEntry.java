/*
 * Declares an entry type that inherits everything from BaseEntry and adds no members of its own.
 */
package IxriRo;

class DefaultEntry extends BaseEntry {
}
