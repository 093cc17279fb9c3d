/*
 * Collects database options in a map keyed by DbOptions and reads them back with typed getters.
 * config keeps the first value set for an option and ignores later ones, while copy overwrites
 * with the source's entries. Each getter returns its default when the option is absent or its
 * value has another type.
 */
package cdata.sql;

import IxriRo.Utils;

import java.util.Enumeration;
import java.util.HashMap;

public class DbOptionBuilder {
   private HashMap<DbOptions, Object> options = new HashMap();

   public DbOptionBuilder config(DbOptions option, Object value) {
      this.putIfAbsentOption(option, value);
      return this;
   }

   public String getConfigAsString(DbOptions option) {
      return this.getConfigAsString(option, "");
   }

   public String getConfigAsString(DbOptions option, String defaultValue) {
      Object value = this.getOption(option);
      if (value instanceof String) {
         return (String)value;
      } else {
         // A String[] value is joined with commas, so {"a","b"} reads as "a,b"; any other type
         // gives the default.
         return value instanceof String[] ? Utils.join(",", (String[])value, true) : defaultValue;
      }
   }

   public String[] getConfigAsStringArray(DbOptions option) {
      return this.getConfigAsStringArray(option, new String[0]);
   }

   public String[] getConfigAsStringArray(DbOptions option, String[] defaultValue) {
      Object value = this.getOption(option);
      return value instanceof String[] ? (String[])value : defaultValue;
   }

   public boolean getConfigAsBoolean(DbOptions option) {
      return this.getConfigAsBoolean(option, false);
   }

   public boolean getConfigAsBoolean(DbOptions option, boolean defaultValue) {
      Object value = this.getOption(option);
      return value instanceof Boolean ? (Boolean)value : defaultValue;
   }

   public int getConfigAsInteger(DbOptions option) {
      // Absent and non-Integer options both read as -1 here.
      return this.getConfigAsInteger(option, -1);
   }

   public int getConfigAsInteger(DbOptions option, int defaultValue) {
      Object value = this.getOption(option);
      return value instanceof Integer ? (Integer)value : defaultValue;
   }

   public Object getConfigAsObject(DbOptions option) {
      return this.getOption(option);
   }

   public Object getConfigAsObject(DbOptions option, Object defaultValue) {
      Object value = this.getOption(option);
      // An option stored with a null value also yields the default.
      return value == null ? defaultValue : value;
   }

   public void clear() {
      this.options.clear();
   }

   public void copy(DbOptionBuilder source) {
      Enumeration keys = Utils.keys(source.options);

      while(keys.hasMoreElements()) {
         DbOptions option = (DbOptions)keys.nextElement();
         // Uses put rather than putIfAbsentOption, so source values replace ones already
         // configured here.
         this.options.put(option, source.options.get(option));
      }

   }

   private void putIfAbsentOption(DbOptions option, Object value) {
      // Testing the key rather than the value means an option configured with null still blocks
      // later config calls.
      if (!this.options.containsKey(option)) {
         this.options.put(option, value);
      }

   }

   private Object getOption(DbOptions option) {
      return this.options.containsKey(option) ? this.options.get(option) : null;
   }
}
