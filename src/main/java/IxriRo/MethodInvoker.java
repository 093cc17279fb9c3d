/*
 * Calls methods of one target object through numbered slots. registerMethod looks up a public
 * method by name and parameter types and stores it at an index; invokeMethod calls the method
 * stored at an index with the given arguments. Each slot must be registered before it is invoked,
 * and the number of slots is fixed by methodCount.
 */
package IxriRo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MethodInvoker
{

  public static Class stringType = String.class;
  public static Class intType = Integer.TYPE;
  private Object target;
  private Method[] methods;
  public MethodInvoker(Object o, int methodCount) {
    target = o;
    methods = new Method[methodCount];
  }
  public void registerMethod(int index, String methodName, Class<?>... params) throws Exception {
    Method m = target.getClass().getMethod(methodName, params);
    m.setAccessible(true);
    if (m == null) {
      throw new Exception("Unable to find the method '" + methodName + "'.");
    } 
    methods[index] = m;
  }
  public Object invokeMethod(int methodIndex, Object... args) throws Exception {
    try {
      return methods[methodIndex].invoke(target, args);
    } catch (InvocationTargetException ite) {
      Throwable thrown = ite.getCause();
      if (thrown instanceof Exception) {
        throw (Exception)thrown; 
      } else {
        throw ite;
      }
    } 
  }
}
