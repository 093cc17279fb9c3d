/*
 * A JSON-path document whose assignAndRefresh assigns a value and then refreshes, in that order.
 */
package IxriRo;

public class ConfigurableTarget extends JsonPathDocument {

	public ConfigurableTarget() {
		this(null);
	}

	public ConfigurableTarget(Object parent) {
		super(parent);
	}

	public void assignAndRefresh(String value) {
		this.assign(value);
		this.refresh();
	}
}
