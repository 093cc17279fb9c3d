/*
 * Password field that keeps its column count in a public field and forces '*' as the echo
 * character.
 */
package IxriRo;

import javax.swing.JPasswordField;

class MaskedPasswordField extends JPasswordField {
    public int columns;

    public MaskedPasswordField(int columns) {
        super(columns);
        this.columns = columns;
    }

    @Override
    public void updateUI() {
        super.updateUI();

        // Set after super.updateUI so '*' overrides whatever the installed look and feel applies.
        this.setEchoChar('*');
    }
}
