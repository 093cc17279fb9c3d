package IxriRo;

import javax.swing.JTextField;

class ColumnTextField extends JTextField {
	// text field that carries a column index

	public int index;

	public ColumnTextField(int columnIndex) {
		// This only stores the index; the field starts with no text.
		index = columnIndex;
	}
}
