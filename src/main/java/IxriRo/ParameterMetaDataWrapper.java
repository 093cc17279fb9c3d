/*
 * Wraps a JDBC ParameterMetaData and forwards each of its calls to the delegate. Each forwarded
 * call runs inside an ExceptionLogger scope opened in try-with-resources, so the scope is closed
 * whether the delegate returns or throws. Parameter indices are passed straight through, keeping
 * the JDBC numbering that starts at 1.
 */
package IxriRo;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

public class ParameterMetaDataWrapper implements DriverProxy, ParameterMetaData {

	private final ParameterMetaData delegate;

	public ParameterMetaDataWrapper(ParameterMetaData delegate) {
		this.delegate = delegate;
	}

	@Override
	public <T> T getImpl() {
		// Unchecked cast: a wrong T fails with ClassCastException where the caller uses the
		// result, not here.
		return (T) delegate;
	}

	@Override
	public boolean isProxyFor(Class<?> c) {
		// Asks about the wrapped object, so it is false for a class that only this wrapper
		// implements.
		return c.isInstance(delegate);
	}

	@Override
	public int getParameterCount() throws SQLException {
		try (ExceptionLogger log = ExceptionLogger.begin()) {
			return delegate.getParameterCount();
		}
	}

	@Override
	public int isNullable(int i) throws SQLException {
		try (ExceptionLogger log = ExceptionLogger.begin()) {
			return delegate.isNullable(i);
		}
	}

	@Override
	public boolean isSigned(int i) throws SQLException {
		try (ExceptionLogger log = ExceptionLogger.begin()) {
			return delegate.isSigned(i);
		}
	}

	@Override
	public int getPrecision(int i) throws SQLException {
		try (ExceptionLogger log = ExceptionLogger.begin()) {
			return delegate.getPrecision(i);
		}
	}

	@Override
	public int getScale(int i) throws SQLException {
		try (ExceptionLogger log = ExceptionLogger.begin()) {
			return delegate.getScale(i);
		}
	}

	@Override
	public int getParameterType(int i) throws SQLException {
		try (ExceptionLogger log = ExceptionLogger.begin()) {
			return delegate.getParameterType(i);
		}
	}

	@Override
	public String getParameterTypeName(int i) throws SQLException {
		try (ExceptionLogger log = ExceptionLogger.begin()) {
			return delegate.getParameterTypeName(i);
		}
	}

	@Override
	public String getParameterClassName(int i) throws SQLException {
		try (ExceptionLogger log = ExceptionLogger.begin()) {
			return delegate.getParameterClassName(i);
		}
	}

	@Override
	public int getParameterMode(int i) throws SQLException {
		try (ExceptionLogger log = ExceptionLogger.begin()) {
			return delegate.getParameterMode(i);
		}
	}

	@Override
	public <T> T unwrap(Class<T> c) throws SQLException {
		// Forwarded as is, so unwrap and isWrapperFor answer for the delegate rather than for this
		// wrapper.
		try (ExceptionLogger log = ExceptionLogger.begin()) {
			return delegate.unwrap(c);
		}
	}

	@Override
	public boolean isWrapperFor(Class<?> c) throws SQLException {
		try (ExceptionLogger log = ExceptionLogger.begin()) {
			return delegate.isWrapperFor(c);
		}
	}
}
