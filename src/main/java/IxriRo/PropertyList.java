package IxriRo;

/**
 * The driver's property descriptors (DriverConfig.getPropertyDescriptors): 18 values per property,
 * display name, description, type, default at 4, category at 5, required at 6, name at 10.
 */
public class PropertyList extends PropertyTableCursor {
  public static final int STRIDE = 18;

  public PropertyList(String[] values) {
    super(values, STRIDE);
  }
}
