/*
 * Swing TableCellEditor that edits nothing and passes mouse events to a TableMouseHandler. JTable
 * consults isCellEditable when an edit may start, so each mouse event arriving there is handed to
 * the handler and the cell is reported editable. No editor component or value is ever returned,
 * and stopCellEditing only notifies the registered CellEditorListeners.
 */
package IxriRo;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

class MouseForwardingCellEditor implements TableCellEditor {
   private TableMouseHandler mouseHandler;
   private EventListenerList listeners;

   public MouseForwardingCellEditor(TableMouseHandler mouseHandler) {
      this.mouseHandler = mouseHandler;
      this.listeners = new EventListenerList();
   }

   @Override
   public Object getCellEditorValue() {
      return null;
   }

   @Override
   public boolean isCellEditable(EventObject e) {
      if (e instanceof MouseEvent) {
         MouseEvent me = (MouseEvent)e;
         this.mouseHandler.handleMouseEvent(me);
      }

      // Every event, mouse or not, reports the cell as editable.
      return true;
   }

   @Override
   public boolean shouldSelectCell(EventObject anEvent) {
      return true;
   }

   @Override
   public boolean stopCellEditing() {
      // EventListenerList stores pairs of listener class and listener, so the loop steps by 2 and
      // the listener sits at i + 1.
      Object[] listenerList = this.listeners.getListenerList();

      for(int i = 0; i < listenerList.length; i += 2) {
         if (listenerList[i] == CellEditorListener.class) {
            ((CellEditorListener)listenerList[i + 1]).editingStopped(new ChangeEvent(this));
         }
      }

      return true;
   }

   @Override
   public void cancelCellEditing() {
   }

   @Override
   public void addCellEditorListener(CellEditorListener l) {
      this.listeners.add(CellEditorListener.class, l);
   }

   @Override
   public void removeCellEditorListener(CellEditorListener l) {
      this.listeners.remove(CellEditorListener.class, l);
   }

   @Override
   public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
      // No editing component is supplied for any cell.
      return null;
   }
}
