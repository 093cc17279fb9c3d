package IxriRo;

/**
 * Where a table's schema script comes from: none, a script file in the data directory, or the
 * script information of the script store (a script the program holds, BUILDIN).
 */
public enum ScriptSourceType {
  NONE,
  FROM_FILE,
  FROM_SCRIPTINFO
}
