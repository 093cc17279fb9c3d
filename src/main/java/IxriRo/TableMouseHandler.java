package IxriRo;

import java.awt.event.MouseEvent;

/** Handles the mouse events that a table's cell editor passes on. */
public interface TableMouseHandler
{
  void handleMouseEvent(MouseEvent e);
}
