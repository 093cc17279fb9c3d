/*
 * Returns the last-modified time of a local file named by a URI argument as a TIMESTAMP. The same
 * invalid-URI error is raised for a blank URI, a path that cannot be built, or anything that is
 * not an existing regular file.
 */
package IxriRo;

import cdata.sql.FunctionEvaluationContext;

import java.io.File;
import java.sql.Types;

public class FileModifiedTimeFunction extends BaseFunction {

	public FileModifiedTimeFunction() {
		super("FILEMODIFIEDTIME", Types.TIMESTAMP, 1, 1);
	}

	@Override
	public Object evaluate(FunctionEvaluationContext ctx, Object[] args) throws Exception {
		super.checkArguments(args);
		String uri = ValueConverter.getValueAsString(args[0], null);
		if(StringUtils.isBlank(uri)) {
			// The blank value is reported with an empty placeholder, not the original string.
			throw ErrorMessages.formatError("Function", "The URI is invalid '{0}'.", new Object[]{""});
		}

		String path = StringUtils.toPath(uri);

		File file;
		try {
			file = new File(path);
		}
		catch(Exception ex){
			throw ErrorMessages.formatError("Function", "The URI is invalid '{0}'.", new Object[]{path});
		}
		if(file == null || StringUtils.isValid(file) == false || file.isFile() == false) {
			throw ErrorMessages.formatError("Function", "The URI is invalid '{0}'.", new Object[]{path});
		}
		return DateTimeValue.of(file.lastModified(), false).toValue();
	}

}
