package IxriRo;

/**
 * A command-line option as OptionBuilder makes it: short and long name, description, argument
 * name and count (-1 for none), and whether it is required or its argument optional.
 */
public class Option {
  private final String opt;
  private final String description;
  private String longOpt;
  private String argName;
  private boolean required;
  private boolean optionalArg;
  private int numArgs = -1;

  public Option(String opt, String description) {
    this.opt = opt;
    this.description = description;
  }

  public String getOpt() { return opt; }
  public String getDescription() { return description; }
  public String getLongOpt() { return longOpt; }
  public void setLongOpt(String longOpt) { this.longOpt = longOpt; }
  public String getArgName() { return argName; }
  public void setArgName(String argName) { this.argName = argName; }
  public boolean isRequired() { return required; }
  public void setRequired(boolean required) { this.required = required; }
  public boolean hasOptionalArg() { return optionalArg; }
  public void setOptionalArg(boolean optionalArg) { this.optionalArg = optionalArg; }
  public int getNumArgs() { return numArgs; }
  public void setNumArgs(int numArgs) { this.numArgs = numArgs; }
}
