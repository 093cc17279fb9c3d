package IxriRo;

/**
 * Channel with six plain mutable properties. All of them start as empty strings or zero, not null.
 */
public class SshRtChannel extends ChannelBase {
	private String name = "";
	private int id = 0;
	private String description = "";
	private int priority = 0;
	private String label = "";
	private int flags = 0;


    SshRtChannel(SshTransport transport, String chType, String chArg) {
        super(transport, chType, chArg);
    }


    /** {@inheritDoc} */
    @Override()
    public Object clone() throws CloneNotSupportedException {
    	// Cloning always fails with ProtocolException code 702; the channel is never copied.
    	throw new ProtocolException(702, "Clone is not supported by SSHRTChannel.");
    }


	/** @return Returns the name. */
	public String getName() {
		return name;
	}
	/** @param name The name to set.*/
	public void setName(String name) {
		this.name = name;
	}
	/** @return Returns the id. */
	public int getId() {
		return id;
	}
	/** @param id The id to set.*/
	public void setId(int id) {
		this.id = id;
	}
	/** @return Returns the description. */
	public String getDescription() {
		return description;
	}
	/** @param description The description to set.*/
	public void setDescription(String description) {
		this.description = description;
	}
	/** @return Returns the priority. */
	public int getPriority() {
		return priority;
	}
	/** @param priority The priority to set.*/
	public void setPriority(int priority) {
		this.priority = priority;
	}
	/** @return Returns the label. */
	public String getLabel() {
		return label;
	}
	/** @param label The label to set.*/
	public void setLabel(String label) {
		this.label = label;
	}
	/** @return Returns the flags. */
	public int getFlags() {
		return flags;
	}
	/** @param flags The flags to set.*/
	public void setFlags(int flags) {
		this.flags = flags;
	}	
}
