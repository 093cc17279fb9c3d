package IxriRo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.util.function.Function;

/** Puts a connection's result set interceptor or wrapper in front of an ODBC result set. */
public class ResultSetProxyFactory {
	/** Sees every call on the result set; target.invoke(method, args) runs the call itself. */
	public interface Interceptor {
		Object invoke(ResultSet target, Method method, Object[] args, Object options) throws Throwable;
	}

	public static Object createProxy(ResultSet target, Interceptor interceptor, Object options) {
		return Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] { ResultSet.class }, (proxy, method, args) -> {
			try {
				return interceptor.invoke(target, method, args, options);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	public static Object createProxy(ResultSet target, Function<ResultSet, ResultSet> wrapper) {
		return wrapper.apply(target);
	}
}
