/*
 * Pairs a name with an array of strings and stores the array's length at construction.
 */
package IxriRo;

class StringListHolder {

	public String name = "";
	public int length = 0;
	public String[] values = new String[0];
	
	StringListHolder(String name, String[] values) {
		this.name = name;
		this.length = values.length;
		this.values = values;
	}
	
}
