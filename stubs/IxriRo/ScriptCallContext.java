package IxriRo;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for the call context that the absent script interpreter hands to an operation
 * (ExecutionContext3): the call's input attributes (each may hold several values, name#1, name#2...),
 * the session's objects and services, and the result items the operation emits. It lets the
 * project's operations (INSTALLLICENSE, CLEARMETADATACACHE, CreateSchema, ...) run without the
 * interpreter; paths resolve against the location given here.
 */
public class ScriptCallContext implements ExecutionContext3 {
  private final Map<String, List<String>> attributes = new LinkedHashMap<String, List<String>>();
  private final Map<String, Object> objects = new LinkedHashMap<String, Object>();
  private final Map<String, String> item = new LinkedHashMap<String, String>();
  private final List<Map<String, String>> results = new ArrayList<Map<String, String>>();
  private final String location;
  private boolean committed;

  public ScriptCallContext(String location) {
    this.location = location;
  }

  /** Adds a value to an input attribute. */
  public ScriptCallContext add(String name, String value) {
    attributes.computeIfAbsent(name.toLowerCase(), k -> new ArrayList<String>()).add(value);
    return this;
  }

  public ScriptCallContext putObject(String name, Object value) {
    objects.put(name, value);
    return this;
  }

  /** The result items emitted so far. */
  public List<Map<String, String>> getResults() {
    return results;
  }

  public boolean isCommitted() {
    return committed;
  }

  @Override
  public Inputs getInputs() {
    return pattern -> attributes.keySet().stream()
        .filter(n -> n.matches(pattern.toLowerCase().replace(".", "\\.").replace("*", ".*")))
        .toArray(String[]::new);
  }

  @Override
  public String getAttribute(String name) {
    List<String> v = attributes.get(name.toLowerCase());
    return v == null || v.isEmpty() ? null : v.get(0);
  }

  @Override
  public String getParameter(String name) {
    return getAttribute(name);
  }

  @Override
  public String getString(String name) {
    return getAttribute(name);
  }

  @Override
  public void setString(String name, String value) {
    List<String> v = new ArrayList<String>();
    v.add(value);
    attributes.put(name.toLowerCase(), v);
    item.put(name, value);
  }

  @Override
  public int getCount(String name) {
    List<String> v = attributes.get(name.toLowerCase());
    return v == null ? 0 : v.size();
  }

  @Override
  public String getStringAt(String name, int index) {
    List<String> v = attributes.get(name.toLowerCase());
    return v == null || index < 1 || index > v.size() ? null : v.get(index - 1);
  }

  @Override
  public Object getObject(String name) {
    return objects.get(name);
  }

  @Override
  public Object getValue(String name) {
    Object o = objects.get(name);
    return o != null ? o : getAttribute(name);
  }

  @Override
  public void setVariable(String name, Object value) {
    objects.put(name, value);
  }

  @Override
  public String resolvePath(String path) {
    if (path == null || location == null || new File(path).isAbsolute()) {
      return path;
    }
    return new File(location, path).getPath();
  }

  @Override
  public Object getService(String name) {
    return objects.get(name);
  }

  @Override
  public void setResult(String name, String value) {
    item.put(name, value);
  }

  @Override
  public void emitRow() {
    results.add(new LinkedHashMap<String, String>(item));
    item.clear();
  }

  @Override
  public void complete() {
    emitRow();
    committed = true;
  }

  @Override
  public void commit() {
    if (!item.isEmpty()) {
      emitRow();
    }
    committed = true;
  }
}
