/*
 * Mutable holder for a parameter's enabled flag, name, value, type and description. The
 * two-argument constructor sets only value and type, which leaves name and description null and
 * enabled false.
 */
package IxriRo;

class ParamDefinition {
    
    private boolean enabled;
    private String name;
    private String value;
    private String type;
    private String description;
    
    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
    
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    
    public ParamDefinition() {}

    public ParamDefinition(String value, String type) {
        this.value = value;
        this.type = type;
    }

}
