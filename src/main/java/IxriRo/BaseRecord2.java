/*
 * Subclass of BaseRecord that adds no members and inherits all its behavior.
 */
package IxriRo;

class BaseRecord2 extends BaseRecord {
}
