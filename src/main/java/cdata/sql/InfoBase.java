package cdata.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * The extra info that every metadata entry carries: a flat list of name/value pairs.
 */
public abstract class InfoBase implements IExtraInfo {
	final List<String> extraInfo = new ArrayList<String>();

	protected InfoBase(List extraInfo) {
		if (extraInfo != null) {
			for (Object o : extraInfo) this.extraInfo.add(o == null ? null : o.toString());
		}
	}

	@Override
	public String getExtraInfo(String name) {
		return InfoUtilities.findExtraInfo(extraInfo, name);
	}

	@Override
	public String[] listExtraInfoNames() {
		return InfoUtilities.listExtraInfoNames(extraInfo);
	}
}
