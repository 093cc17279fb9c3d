/*
 * Collects values into groups: addToGroup fills the open group, and endGroup appends that group to
 * the list and starts a new one.
 */
package WelvaLor;

import java.util.Vector;

class GroupCollector implements GroupListener {

   private Vector<Vector> groups;
   private Vector currentGroup;

   @Override
   public void addToGroup(String value) {
      if (currentGroup == null)
         currentGroup = new Vector();
      currentGroup.add(value);
   }

   @Override
   public void endGroup() {
      if (groups == null)
         groups = new Vector<Vector>();
      // If addToGroup has not run since the last close, null is appended.
      groups.add(currentGroup);
      currentGroup = null;
   }
   
   public Vector<Vector> getGroups() {
      return groups;
   }

}
