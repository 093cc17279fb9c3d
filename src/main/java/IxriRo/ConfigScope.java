/*
 * Three scopes: database, user, or none.
 */
package IxriRo;

enum ConfigScope {
   DATABASE,
   USER,
   NONE;

   private ConfigScope() {
   }
}
