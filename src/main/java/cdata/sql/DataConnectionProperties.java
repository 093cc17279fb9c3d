/*
 * Exposes an IDataConnection's properties through IConnectionProperties by forwarding reads and
 * writes to it. The typed getters parse the raw string and fall back to the given default, and the
 * setter rethrows any failure as an unchecked exception.
 */
package cdata.sql;

import IxriRo.Utils;

public class DataConnectionProperties implements IConnectionProperties {
   private IDataConnection dataConnection;

   public DataConnectionProperties(IDataConnection dataConnection) {
      this.dataConnection = dataConnection;
   }

   @Override
   public String getConnectionProperty(String name) {
      return this.dataConnection.getConnectionProperty(name);
   }

   @Override
   public boolean getConnectionPropertyAsBoolean(String name, boolean defaultValue) {
      return Utils.parseBoolean(this.getConnectionProperty(name), defaultValue);
   }

   @Override
   public int getConnectionPropertyAsInt(String name, int defaultValue) {
      try {
         return Utils.parseInt(this.getConnectionProperty(name), defaultValue);
      } catch (Exception e) {
         return defaultValue;
      }
   }

   @Override
   public void setConnectionProperty(String name, String value) {
      // Failures are passed on to the caller as unchecked exceptions.
      try {
         this.dataConnection.setConnectionProperty(name, value);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }

   }

   @Override
   public IDataConnection connection() {
      return this.dataConnection;
   }
}
