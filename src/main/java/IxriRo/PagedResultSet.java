/*
 * Wraps an IResultSet so that at most limit rows pass through. A local counter tracks the page
 * position, and the counter checks run before or after the source moves. Metadata, values and
 * watchers are passed straight to the source.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;

class PagedResultSet implements IResultSet {
   private IResultSet source;
   private int limit;
   private int position;

   public PagedResultSet(IResultSet source, int limit) {
      if(limit < 0) {
         // A negative limit is clamped to 0, so the page lets no row through.
         limit = 0;
      }

      this.source = source;
      this.limit = limit;
      this.position = 0;
   }

   /** The number of rows this page lets through. */
   public int getPageRowCount() {
      return this.limit;
   }

   private boolean moveBack() {
      --this.position;
      if(this.position < 0) {
         this.position = 0;
      }

      return true;
   }

   private boolean moveForward() {
      // For example, with limit 2 the first two calls succeed and the third returns false.
      if(this.position >= this.limit) {
         return false;
      } else {
         ++this.position;
         return true;
      }
   }

   /**
    * A negative row is treated as -1, which sets the position to 0. A row at or beyond limit is
    * rejected.
    */
   private boolean moveTo(int row) {
      if(row < 0) {
         row = -1;
      }

      if(row >= this.limit) {
         return false;
      } else {
         // The position counts rows passed, so absolute(1) sets it to 2.
         this.position = row + 1;
         return true;
      }
   }

   @Override
   public boolean previous() throws Exception {
      // The source moves first, and the counter only steps back when that move succeeded. The
      // counter never drops below 0.
      return this.source.previous() && this.moveBack();
   }

   @Override
   public boolean next() throws Exception {
      // The limit is checked before the source moves, so the source never advances past the page.
      return this.moveForward() && this.source.next();
   }

   @Override
   public boolean absolute(int row) throws Exception {
      // An out-of-page row is refused without repositioning the source.
      return this.moveTo(row) && this.source.absolute(row);
   }

   @Override
   public void close() throws Exception {
      this.source.close();
   }

   @Override
   public ColumnInfo[] getMetadata() throws Exception {
      return this.source.getMetadata();
   }

   @Override
   public Object getValue(int column) throws Exception {
      return this.source.getValue(column);
   }

   @Override
   public Object getValue(int column, int type) throws Exception {
      return this.source.getValue(column, type);
   }

   @Override
   public int getColumnCount() {
      return this.source.getColumnCount();
   }

   @Override
   public int getRowsAffected() throws Exception {
      return this.source.getRowsAffected();
   }

   @Override
   public void addNextPageWatcher(INextPageWatcher watcher) {
      this.source.addNextPageWatcher(watcher);
   }
}
