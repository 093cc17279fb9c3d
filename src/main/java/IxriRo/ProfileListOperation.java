/*
 * Lists profile attributes together with the connectors and operations that refer to them. execute
 * first copies every attribute of the session's "_profile" entry into activeProfiles. It then
 * invokes rsbListOperations with this object as the row sink, so returned rows arrive in onRow.
 * onRow files each operation's connector and short name under every name listed in its rsb:source
 * attribute. Names that are not profile attributes collect in pendingProfiles, and those are what
 * gets listed when source is "missing". Each entry whose name matches the mask becomes one output
 * record, in sorted name order.
 */
package IxriRo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public class ProfileListOperation implements QueryText, RowSink2 {

  /**
   * connectors and operations grow in step, one pair per referencing row, so index i in both lists
   * refers to the same operation.
   */
  class ProfileEntry {
    public ArrayList connectors  = new ArrayList();
    public ArrayList operations  = new ArrayList();
    public String    value       = "";
    public String    name        = "";
  }

  //active and pending profile entries are stored as @ProfileEntry objects
  //they are keyed by name in the tree
  SortedMap         activeProfiles  = new TreeMap();
  /**
   * Holds names that rows refer to but the profile lacks; their value stays "". Because the map is
   * a TreeMap, the output is sorted by name.
   */
  SortedMap         pendingProfiles = new TreeMap();

  public          ProfileListOperation() {}

  @Override
  public String getInfo() {
    return "<rsb:info" +
        " desc='Shows the attributes held in the profile.'><ns" +
        " prefix='rsb'" +
        " name='http://www.ops.example/ns?RsbOps/v2/'/>" +
        "<input" +
        " name=mask" +
        " desc='The pattern to use to filter profile attributes.'" +
        " default='*'" +
        "/>" +
        "<input" +
        " name=source" +
        " desc='The profile to be listed.'" +
        " values='set, missing'" +
        " default='set'" +
        "/>" +
        "<output" +
        " name=name" +
        " desc='The name of the profile attribute.'" +
        "/>" +
        "<output" +
        " name=value" +
        " desc='The current value of the profile attribute.'" +
        "/>" +
        "<output" +
        " name=connector#" +
        " desc='The connectors that use this profile entry.'" +
        "/>" +
        "<output" +
        " name=operation#" +
        " desc='The operations that use this profile entry.'" +
        "/>" +
        "</rsb:info>";
  }

  @Override
  public void execute(OperationCursor cursor) throws CodedException {
    // The session supplies the profile entry whose attributes are listed.
    SessionState ss = ((Connection2)cursor).getSession();
    String mask = cursor.getInput("mask");
    String source = cursor.getInput("source");

    //first, get a copy of all the defined properties
    RowEntry    re  = ss.getEntry("_profile");
    // "*" requests every attribute name in the profile entry.
    Vector vProps  = re.getNames("*");
    for (int pos = 0; pos < vProps.size(); pos++) {
      ProfileEntry pe = new ProfileEntry();
      String s = (String)vProps.get(pos);
      pe.name = s;
      pe.value = re.getValue(s);
      activeProfiles.put(s, pe);
    }

    //populate the profile tree with usage information
    cursor.invoke("rsbListOperations?listsource=true", null, this, null);

    if ( source.equals("missing") ) {
      // Switches the output to a copy of the pending map; any other source value, including "set",
      // keeps the active map.
      activeProfiles = new TreeMap(pendingProfiles);
    }

    //populate the output
    for ( Iterator it = activeProfiles.values().iterator(); it.hasNext(); ) {
      ProfileEntry pe = (ProfileEntry)it.next();
      //filter out all non-matching elements
      if (!TextUtils.matchesPattern(pe.name, mask)) {
        continue;
      }

      //now start populating the record
      cursor.setOutput("name", pe.name);
      cursor.setOutput("value", pe.value);

      //connectors
      for (int pos = 0; pos < pe.connectors.size(); pos++) {
        // connector# is repeated once per referencing row, so an entry used by three operations
        // emits three connector values and three operation values.
        cursor.setOutput("connector#", (String)pe.connectors.get(pos));
      }
      //operations
      for (int pos = 0; pos < pe.operations.size(); pos++) {
        cursor.setOutput("operation#", (String)pe.operations.get(pos));
      }

      //finish out the record
      cursor.pushRecord();
    }
  }

  @Override
  public void onRow(Row link) throws CodedException {
    Vector vRows = null;
    //this is called for each operation returned by rsbListOperations
    //read its source attribute
    String  value = link.getAttribute("rsb:source");
    if (value != null) {
      // The source attribute may name several profile entries, and each one is recorded.
      vRows = TextUtils.split(value, null);
      for (int pos = 0; pos < vRows.size(); pos++) {
        ProfileEntry pe = (ProfileEntry)activeProfiles.get(vRows.get(pos));
        // The active map is checked first, then the pending map, so each name lives in only one
        // map and usage is not split between them.
        if (pe == null) pe = (ProfileEntry)pendingProfiles.get(vRows.get(pos));
        if (pe == null) {
          pe = new ProfileEntry();
          pendingProfiles.put(vRows.get(pos), pe);
        }

        // For new pending entries, this is the only place the name is set; for existing entries it
        // rewrites the same name.
        pe.name = (String)vRows.get(pos);
        //got one, store it
        pe.connectors.add(link.getAttribute("rsb:connector"));
        pe.operations.add(link.getAttribute("rsb:shortname"));
      }
    }
  }

}
