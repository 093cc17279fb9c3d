package IxriRo;

import java.lang.reflect.Method;

/**
 * One registered extension: its name, type (an ExtensionLoader TYPE_ constant) and class.
 */
public class ExtensionEntry {
  public String name;
  public int type;
  public Class extensionClass;

  public ExtensionEntry(String name, int type, Class extensionClass) {
    this.name = name;
    this.type = type;
    this.extensionClass = extensionClass;
  }

  /**
   * The public method of the class with this name (case-insensitive) and as many parameters as
   * argTypes has entries (null counts as none); null when there is none.
   */
  public Method findMethod(String methodName, String[] argTypes) {
    int count = argTypes == null ? 0 : argTypes.length;
    for (Method m : extensionClass.getMethods()) {
      if (m.getName().equalsIgnoreCase(methodName) && m.getParameterCount() == count) return m;
    }
    return null;
  }
}
