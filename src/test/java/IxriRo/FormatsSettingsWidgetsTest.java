package IxriRo;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.*;
import javax.swing.table.AbstractTableModel;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * The settings widgets in a frame over DriverConfig's property descriptors. Run by hand, main
 * shows the frame (under Xvfb: xvfb-run java -cp ... IxriRo.FormatsSettingsWidgetsTest).
 */
class FormatsSettingsWidgetsTest {

  /** The driver's properties grouped by category; the password properties are masked. */
  static SettingsTreeModel driverSettings() {
    SettingsTreeModel model = new SettingsTreeModel();
    List<String> passwords = Arrays.asList(DriverConfig.getPasswordProperties());
    PropertyList p = DriverConfig.getPropertyDescriptors();
    while (p.next())
      model.addItem(p.get(5), p.get(10), p.get(0), p.get(2), p.get(4), p.get(4), false, passwords.contains(p.get(10)), "true".equals(p.get(6)));
    return model;
  }

  /** The example: the model's rows in a table whose value cells forward clicks, plus the two text fields. */
  static JFrame frame(SettingsTreeModel model, TableMouseHandler clicks, ColumnTextField text, MaskedPasswordField password) {
    JTable table = new JTable(new AbstractTableModel() {
      public int getRowCount() {
        int n = 0;
        while (model.getNodeAt(n) != null) n++;
        return n;
      }
      public int getColumnCount() { return 2; }
      public Object getValueAt(int row, int col) { return col == 0 ? model.getNodeAt(row).toString() : model.getValueAt(row); }
      public boolean isCellEditable(int row, int col) { return col == 1; }
    });
    table.getColumnModel().getColumn(1).setCellEditor(new MouseForwardingCellEditor(clicks));
    JPanel fields = new JPanel(new GridLayout(1, 2));
    fields.add(text);
    fields.add(password);
    JFrame frame = new JFrame("Settings");
    frame.add(new JScrollPane(table), BorderLayout.CENTER);
    frame.add(fields, BorderLayout.SOUTH);
    frame.pack();
    return frame;
  }

  @Test
  void widgetsShowTheDriverSettings() throws Exception {
    SettingsTreeModel model = driverSettings();
    int user = model.indexOf("User"), password = model.indexOf("Password");
    assertTrue(user > 0 && password > 0);
    model.setValueAt(password, "secret");
    assertEquals("******", model.getValueAt(password));
    model.setValueAt(model.indexOf("Verbosity"), "3");
    assertEquals("3", model.getValueAt(model.indexOf("Verbosity")));
    assertTrue(model.getNodeAt(0) instanceof SettingsTreeModel.GroupNode);
    assertEquals("Logging", model.getNodeAt(0).toString());
    int rows = model.indexOf("User");
    model.setExpanded(0, true);
    assertTrue(model.indexOf("User") < rows, "a collapsed-flagged group hides its items");
    model.setExpanded(0, false);
    model.addItem("Other", "Extra", "Extra", "String", null, null, false, false, false);
    model.setValueAt(model.indexOf("Extra"), "x");   // an item added with no value takes one
    assertEquals("x", model.getValueAt(model.indexOf("Extra")));
    model.setValueAt(model.indexOf("Extra"), null);
    assertNull(model.getValueAt(model.indexOf("Extra")));
    assertEquals(1, model.getIndexOfChild(model.getRoot(), model.getChild(model.getRoot(), 1)));

    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
    List<MouseEvent> clicks = new ArrayList<>();
    ColumnTextField text = new ColumnTextField(3);
    MaskedPasswordField secret = new MaskedPasswordField(12);
    JFrame[] frame = new JFrame[1];
    SwingUtilities.invokeAndWait(() -> {
      frame[0] = frame(model, clicks::add, text, secret);
      frame[0].setVisible(true);
      JTable table = (JTable) ((JScrollPane) frame[0].getContentPane().getComponent(0)).getViewport().getView();
      java.awt.Rectangle cell = table.getCellRect(user, 1, true);
      table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
          cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1));
      text.setText("value");
      secret.setText("pw");
      SwingUtilities.updateComponentTreeUI(frame[0]);
    });
    try {
      assertEquals(1, clicks.size(), "the click reached the cell editor's handler");
      assertEquals("value", text.getText());
      assertEquals(3, text.index);
      assertEquals("pw", new String(secret.getPassword()));
      assertEquals('*', secret.getEchoChar(), "still masked after a look-and-feel update");
      assertEquals(12, secret.getColumns());
    } finally {
      SwingUtilities.invokeAndWait(() -> frame[0].dispose());
    }
  }

  public static void main(String[] args) {
    SwingUtilities.invokeLater(() -> {
      JFrame f = frame(driverSettings(), e -> System.out.println("click at " + e.getPoint()), new ColumnTextField(0), new MaskedPasswordField(12));
      f.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
      f.setVisible(true);
    });
  }
}
