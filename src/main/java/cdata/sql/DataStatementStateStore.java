/*
 * Holds statement state as a chain of hashtables, each with an optional parent. Lookups walk from
 * this store toward the root and stop at the first store holding the key, so a child's entry
 * shadows its parents'; removal clears the key at every level.
 */
package cdata.sql;

import java.util.Hashtable;

public class DataStatementStateStore extends Hashtable<String, Object> {
   private final DataStatementStateStore parent;

   public DataStatementStateStore(DataStatementStateStore parent) {
      this.parent = parent;
   }

   public Object getObjectFromFirstStateStoreThatContainsKey(String key) {
      DataStatementStateStore store = this.findFirstStateStoreThatContainsKey(key);
      // Hashtable holds no null values, so null here means no store in the chain has the key.
      return store != null ? store.get(key) : null;
   }

   public DataStatementStateStore findFirstStateStoreThatContainsKey(String key) {
      DataStatementStateStore store = this;

      while(true) {
         if (store != null) {
            if (!store.containsKey(key)) {
               store = store.parent;
               continue;
            }

            return store;
         }

         return null;
      }
   }

   public void removeKeyFromEveryStateStore(String key) {
      DataStatementStateStore store = this;

      while(store != null) {
         if (store.containsKey(key)) {
            store.remove(key);
         }

         store = store.parent;
      }

   }

   public DataStatementStateStore getParentStateStore() {
      return this.parent;
   }

   public DataStatementStateStore getRootStateStore() {
      DataStatementStateStore store;
      for(store = this; store.parent != null; store = store.parent) {
      }

      return store;
   }
}
