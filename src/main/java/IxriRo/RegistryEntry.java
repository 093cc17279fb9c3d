package IxriRo;

import java.util.concurrent.atomic.AtomicLong;

/**
 * An entry of the EntryRegistry: the statement or data statement it names, its generated name,
 * the controller text (the time it was registered), whether it is enabled and its usage count.
 */
public class RegistryEntry {
  private static final AtomicLong COUNTER = new AtomicLong();

  public String name;
  public String controller;
  public boolean enabled;
  public long usage;
  private final Object target;

  public RegistryEntry(Object target, DateTimeValue created) {
    this(target, "entry_" + COUNTER.incrementAndGet(), created == null ? null : created.toString());
  }

  private RegistryEntry(Object target, String name, String controller) {
    this.target = target;
    this.name = name;
    this.controller = controller;
  }

  public Object getTarget() {
    return target;
  }

  /** A copy of the entry's values, for callers outside the registry's lock. */
  public RegistryEntry copy() {
    RegistryEntry e = new RegistryEntry(target, name, controller);
    e.enabled = enabled;
    e.usage = usage;
    return e;
  }
}
