package IxriRo;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The script store of a connection: finds the schema scripts (.rsd tables and views, .rsb
 * procedures) by name and reads them. Script types (EnabledScriptTypes mask): 1 = FILE, the .rsd
 * and .rsb files in the Location folder (or the folder given here); 2 = BUILDIN, scripts shipped
 * on the class path under scripts/ (none ship now); 4 = CUSTOMIZED (no source here). A found
 * script is a ScriptResource: name = the file name, table = its path, column = its text, ordinal =
 * its type. Running a script's operations (execute) needs the script interpreter, which this
 * build does not hold: see execute.
 */
public class ScriptStore {
  /** A script call prepared by prepareQuery: the call text and where its rows go. */
  public static class PreparedScript {
    public final String content;
    public final RowCollector collector;

    PreparedScript(String content, RowCollector collector) {
      this.content = content;
      this.collector = collector;
    }
  }

  private final JdbcConnection connection;
  private final String location;

  public ScriptStore(JdbcConnection connection, String location) {
    this.connection = connection;
    this.location = location;
  }

  private File folder() {
    String path = location != null ? location : connection == null ? null : connection.getLocation();
    if (StringUtils.isNullOrEmpty(path) || StringUtils.isUrl(path)) {
      return null;
    }
    File dir = new File(path);
    return dir.isDirectory() ? dir : null;
  }

  /** All scripts of all types, one row each with rsb:filename. */
  public List<ResultRow> getAllScriptFiles() throws CodedException {
    return getScriptFiles(7);
  }

  /** The scripts of the given types, one row each with rsb:filename, sorted by name. */
  public List<ResultRow> getScriptFiles(int types) throws CodedException {
    List<ResultRow> rows = new ArrayList<ResultRow>();
    File dir = folder();
    if ((types & 1) != 0 && dir != null) {
      String[] names = dir.list();
      if (names != null) {
        Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
        for (String n : names) {
          String lower = n.toLowerCase();
          if ((lower.endsWith(".rsd") || lower.endsWith(".rsb")) && new File(dir, n).isFile()) {
            Row row = RowFactory.createRow();
            row.setValue("rsb:filename", n);
            rows.add(row);
          }
        }
      }
    }
    return rows;
  }

  /** Finds a script by file name (case ignored) among the given types, or null. */
  public ScriptResource findScript(String name, int types) throws CodedException {
    if (name == null) {
      return null;
    }
    File dir = folder();
    if ((types & 1) != 0 && dir != null) {
      String[] names = dir.list();
      if (names != null) {
        for (String n : names) {
          File f = new File(dir, n);
          if (n.equalsIgnoreCase(name) && f.isFile()) {
            try {
              return resource(n, f.getPath(), new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), 1);
            } catch (Exception e) {
              throw new ScriptException("rsb:read", "The script " + f.getPath() + " could not be read: " + e.getMessage());
            }
          }
        }
      }
    }
    if ((types & 2) != 0) {
      try (InputStream in = ScriptStore.class.getClassLoader().getResourceAsStream("scripts/" + name)) {
        if (in != null) {
          return resource(name, null, new String(in.readAllBytes(), StandardCharsets.UTF_8), 2);
        }
      } catch (Exception e) {
        throw new ScriptException("rsb:read", "The script " + name + " could not be read: " + e.getMessage());
      }
    }
    return null;
  }

  /** Finds and loads a script of any enabled type, or null. */
  public ScriptFile findScript(String name) throws CodedException {
    ScriptResource found = findScript(name, 7);
    return found == null ? null : loadScript(found);
  }

  public ScriptFile loadScript(ScriptResource script) throws CodedException {
    return ScriptFile.parse(script.name, script.column);
  }

  /** The schema rows of a script (SUMMARY first), or null when there is no script. */
  public List<ResultRow> getSchemaRows(ScriptResource script) throws CodedException {
    return script == null ? null : loadScript(script).getSchemaRows();
  }

  /** The column rows (OUTPUT) of a loaded script. */
  public List<ResultRow> readColumns(ScriptFile script) throws CodedException {
    List<ResultRow> columns = new ArrayList<ResultRow>();
    for (ResultRow row : script.getSchemaRows()) {
      if ("OUTPUT".equalsIgnoreCase(row.getValue("info:type"))) {
        columns.add(row);
      }
    }
    return columns;
  }

  /** The view or procedure definition in the script of this file name, or null. */
  public ProcedureDefinition findDefinition(String name) throws CodedException {
    ScriptResource found = findScript(name, 7);
    return found == null ? null : new ProcedureDefinition(found.name, found);
  }

  public List<ResultRow> getMetadataRows(ProcedureDefinition definition) throws CodedException {
    return getSchemaRows(definition.getScript());
  }

  public PreparedScript prepareQuery(String content, RowCollector collector) {
    return new PreparedScript(content, collector);
  }

  /**
   * Runs a prepared call against a script. Stand-in: the script interpreter is not part of this
   * build, so only a script without api:script operation blocks runs (it gives no rows); one that
   * has operations raises a ScriptException.
   */
  public void execute(PreparedScript call, ScriptResource script) throws CodedException {
    ScriptFile file = loadScript(script);
    XmlNode top = file.root.getChildCount() > 0 ? file.root.getChild(0) : null;
    for (int i = 0; top != null && i < top.getChildCount(); i++) {
      if (top.getChild(i).getKeyword().equalsIgnoreCase("script")) {
        throw new ScriptException("rsb:engine", "The script " + script.name + " cannot run: this build holds no script interpreter.");
      }
    }
  }

  private static ScriptResource resource(String name, String path, String content, int type) {
    ScriptResource r = new ScriptResource();
    r.name = name;
    r.table = path;
    r.column = content;
    r.ordinal = type;
    return r;
  }

  /** Whether a script of this file name is in the store (any type). */
  public boolean exists(String name) throws CodedException {
    return findScript(name, 7) != null;
  }

  /** A plan that runs an operation in this store's context (see execute(FeedSource)). */
  public ScriptStore createPlan(Object statement, Object arguments) {
    return this;
  }

  /**
   * Runs an operation (a FeedSource, such as a TestConnectionOp handler) in a call context that
   * holds the connection, as the script interpreter would (its stand-in: ScriptCallContext).
   */
  public void execute(FeedSource operation) throws CodedException {
    File dir = folder();
    operation.execute(new ScriptCallContext(dir == null ? null : dir.getPath()).putObject("connection", connection));
  }
}
