/*
 * Returns the root of a path through StringUtils.getPathRoot; a null or empty path yields an empty
 * string, and the extra arguments are ignored.
 */
package IxriRo;

public class PathRootFunction extends BaseFormatter implements Formatter {

	@Override
	public String getInfo() {
		// The title embeds the name from StringUtils.nameOf(this), so the described function name
		// follows the runtime object.
		return "<rsb:info title='[rss:attr | "
				+ StringUtils.nameOf(this)
				+ "()]' desc='Returns the root directory for the specified path string.'>"
				+
				"<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />"
				+
				
				"<output desc='The root directory path.'/>"
				+ "</rsb:info>";
	}

	@Override
	public String format(String path, String[] args) throws CodedException {
		String result = "";

		if (!StringUtils.isNullOrEmpty(path)) {
			result = StringUtils.getPathRoot(path);
		}

		return result;
	}

}
