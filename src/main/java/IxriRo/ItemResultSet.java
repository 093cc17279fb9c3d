/*
 * Adapts a TempTable to the bulk reader interface. The constructor copies the table's rows, column
 * index map, column names and key columns into fields. next then walks those rows with a cursor,
 * and each value getter reads from the current row. A special DbNull marker stands for SQL NULL,
 * which keeps it apart from a value that is absent.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.ErrorSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads rows from a TempTable. A null result leaves the set empty, with a row count of 0 and
 * null column names.
 */
final class ItemResultSet extends BulkResultReader {
   private List<ResultRow> rows;
   /**
    * Maps a column name to a boxed Integer index. It stays null when the result was null.
    */
   private HashMap columnIndexes;
   /**
    * Starts at -1 so the first next lands on row 0.
    */
   private int position = -1;
   private ResultRow current;
   private int rowCount = 0;
   private String[] columnNames;
   /**
    * Stays null when the table reports no key columns, rather than becoming an empty array.
    */
   private String[] keyColumns;

   public ItemResultSet(TempTable result) {
      if(result != null) {
         this.columnIndexes = result.getColumnIndexes();
         this.rows = result.getRows();
         this.rowCount = this.rows.size();
         ArrayList keys = result.getKeyColumns();
         if(keys != null && keys.size() > 0) {
            // Takes the key columns only when the table reports at least one.
            this.keyColumns = (String[])keys.toArray(new String[keys.size()]);
         }

         ColumnInfo[] columns = result.getColumns();
         int columnCount = columns.length;
         this.columnNames = new String[columnCount];

         for(int index = 0; index < columnCount; ++index) {
            this.columnNames[index] = columns[index].getColumnName();
         }
      }

   }

   @Override
   public int getColumnIndex(String name) {
      // Tries the exact name first and then its lower-case form, and returns -1 when neither is
      // found or no map exists. For example, "Name" falls back to "name".
      if(this.columnIndexes == null) {
         return -1;
      } else if(this.columnIndexes.containsKey(name)) {
         return ((Integer)this.columnIndexes.get(name)).intValue();
      } else {
         String lowerName = name.toLowerCase();
         return this.columnIndexes.containsKey(lowerName)?((Integer)this.columnIndexes.get(lowerName)).intValue():-1;
      }
   }

   @Override
   public boolean next() {
      // The position keeps growing after the end, so every later call also returns false.
      ++this.position;
      if(this.position < this.rowCount) {
         this.current = this.rows.get(this.position);
         return true;
      } else {
         return false;
      }
   }

   @Override
   public String[] getColumnNames() {
      return this.columnNames;
   }

   @Override
   public String[] getKeyColumns() {
      return this.keyColumns;
   }

   @Override
   public int getRowCount() throws CodedException {
      return this.rowCount;
   }

   @Override
   public boolean hasValue(int column) throws CodedException {
      // The DbNull marker counts as having a value, while only a plain null reports false. With no
      // current row, the method returns true.
      if(this.current != null) {
         String value = this.current.getValue(column);
         if(DbNull.NULL_VALUE.equals(value)) return true;
         else {
        	return value == null ? false : true;
         }
      } else {
         return true;
      }
   }

   @Override
   public String getString(int column) throws CodedException {
      if(this.current != null) {
         String value = this.current.getValue(column);
         // Turns the DbNull marker into null, so callers see SQL NULL as null.
         return DbNull.NULL_VALUE.equals(value)?null:value;
      } else {
         return null;
      }
   }

   @Override
   public int readBytes(int column, byte[] target, int offset, int length) throws CodedException {
      if(this.current != null) {
         Object value;
         // When the table supplied an index map, the raw object comes from the item's value list,
         // which can be an InputStream. Otherwise the row's string value is used.
         if(this.columnIndexes != null) {
            value = ((ResultRow2)this.current).getItem().getValues().get(column);
         } else {
            value = this.current.getValue(column);
         }

         if(DbNull.NULL_VALUE.equals(value)) {
            // Returns -1 for the marker, for any value that is not a stream, or when no row is
            // current.
            return -1;
         }

         if(value instanceof InputStream) {
            try {
               // Reads the next chunk from the stream, so repeated calls continue where the last
               // one stopped.
               return ((InputStream)value).read(target, offset, length);
            } catch (IOException e) {
               throw ErrorFactory.wrap(e, ErrorSource.BULK);
            }
         }
      }

      return -1;
   }

   @Override
   public void close() throws CodedException {
      // Only the rows and the index map are dropped. The row count, column names and current row
      // keep their values.
      this.columnIndexes = null;
      this.rows = null;
   }
}
