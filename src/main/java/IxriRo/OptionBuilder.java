/*
 * Collects the settings for one command-line Option through chained setters and creates it in
 * build, which then resets every setting so the same builder can describe the next option.
 */
package IxriRo;

public class OptionBuilder {

	private String longOpt;
	private String description;
	private String argName;
	private boolean required;
	/**
	 * A value of -1 means the option takes no argument; setHasArg(), setHasArg(true) and
	 * setOptionalArg each set it to 1.
	 */
	private int numArgs;
	private boolean optionalArg;

	public OptionBuilder() {
		reset();
	}

	private void reset() {
		description = null;
		argName = "arg";
		longOpt = null;
		required = false;
		numArgs = -1;
		optionalArg = false;
	}

	public OptionBuilder setLongOpt(String s) {
		longOpt = s;
		return this;
	}

	public OptionBuilder setHasArg() {
		numArgs = 1;
		return this;
	}

	public OptionBuilder setHasArg(boolean flag) {
		numArgs = flag ? 1 : -1;
		return this;
	}

	public OptionBuilder setArgName(String s) {
		argName = s;
		return this;
	}

	public OptionBuilder setRequired() {
		required = true;
		return this;
	}

	public OptionBuilder setOptionalArg() {
		numArgs = 1;
		optionalArg = true;
		return this;
	}

	public OptionBuilder setDescription(String s) {
		description = s;
		return this;
	}

	/**
	 * This form needs a long name, because it passes a null short name; build(s) accepts either
	 * name but rejects both being empty.
	 */
	public Option build() throws CodedException {
		if (longOpt == null)
			throw new CodedException("OptionBuilder", CliMessages.longOptionMissing);
		else
			return build(null);
	}

	public Option build(String s) throws CodedException {
		Option option = null;
		if (StringUtils.isEmpty(s) && StringUtils.isEmpty(longOpt))
			throw new CodedException("OptionBuilder", CliMessages.eitherOptionMissing);
		try {
			option = new Option(s, description);
			option.setLongOpt(longOpt);
			option.setRequired(required);
			option.setOptionalArg(optionalArg);
			option.setNumArgs(numArgs);
			option.setArgName(argName);
		} finally {
			reset();
		}
		return option;
	}
}
