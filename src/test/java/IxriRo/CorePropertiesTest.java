package IxriRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.sql.DriverException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;

class CorePropertiesTest {

  /** The driver's property definitions, read from its property table as the connection reads them. */
  private static List<PropertyDefinition> definitions() throws Exception {
    List<PropertyDefinition> defs = new ArrayList<>();
    PropertyTableCursor c = DriverConfig.load("jdbc");
    while (c.next()) {
      if (!StringUtils.parseBoolean(c.get(8), false)) continue;
      defs.add(new PropertyDefinition(c.get(0), c.get(7), c.get(1), c.get(2), c.get(3), c.get(5), c.get(4),
          c.get(15), c.get(16), c.get(17), StringUtils.toBoolean(c.get(6), false), 255, 65535));
    }
    return defs;
  }

  private static PropertyValidator validator(Hashtable<String, Object> props) throws Exception {
    return new PropertyValidator(props, definitions(), LocaleTypeConverter.DEFAULT.copy());
  }

  private static HashMap<String, PropertyRule[]> rules() {
    HashMap<String, PropertyRule[]> rules = new HashMap<>();
    rules.put("UseFixedAttributeBuffer", new PropertyRule[] {TypeValidator.instance()});
    rules.put("Verbosity", new PropertyRule[] {TypeValidator.instance()});
    rules.put("Driver", new PropertyRule[] {RequiredValueValidator.getInstance()});
    return rules;
  }

  @Test
  void propertiesAreDescribedAndGoodValuesPass() throws Exception {
    PropertyList descriptors = DriverConfig.getPropertyDescriptors();
    assertEquals(9, descriptors.size());
    String maxLogDefault = null;
    while (descriptors.next())
      if ("MaxLogFileSize".equals(descriptors.get(10))) maxLogDefault = descriptors.get(4);
    assertEquals("20MB", maxLogDefault);

    // Hidden rows of the connection table (CharSet, OEMKey, RTK ...) are no definitions.
    List<PropertyDefinition> defs = definitions();
    assertEquals(8, defs.size());
    assertTrue(defs.stream().anyMatch(d -> d.name.equals("Driver") && d.required));
    assertFalse(defs.stream().anyMatch(d -> d.name.equals("OEMKey")));

    Hashtable<String, Object> props = new Hashtable<>();
    props.put("usefixedattributebuffer", "TRUE");
    props.put("verbosity", "3");
    props.put("driver", "SQLite3");
    PropertyValidator v = validator(props);
    v.validateAll(rules());
    assertNull(v.getErrors());
  }

  @Test
  void badValueIsRejectedWithItsMessage() throws Exception {
    Hashtable<String, Object> props = new Hashtable<>();
    props.put("usefixedattributebuffer", "maybe");
    props.put("driver", "");
    props.put("isunittest", "true");
    PropertyValidator v = validator(props);
    v.validateAll(rules());
    DriverException e = assertThrows(DriverException.class, v::getErrors);
    assertEquals(327683, e.code());
    String msg = e.getMessage();
    assertTrue(msg.contains("Validation error for property 'Use Fixed Attribute Buffer': \r\n• The value 'maybe' is not a valid boolean."), msg);
    assertTrue(msg.contains("Validation error for property 'Driver': \r\n• Property is required to have a value to establish a connection."), msg);
    // Sorted under isunittest: Driver's block comes first.
    assertTrue(msg.indexOf("'Driver'") < msg.indexOf("'Use Fixed Attribute Buffer'"), msg);
    // The JDBC caller sees a connection error.
    SQLException sql = SqlErrors.toSqlException(e);
    assertEquals("08001", sql.getSQLState());
  }

  @Test
  void rangeAndEnumValidatorsCheckBounds() throws Exception {
    PropertyDefinition port = new PropertyDefinition("ProxyPort", "Proxy", "Proxy Port", "int", "80", "", "", "", "", "",
        false, 0, 5);
    PropertyRule range = new RangeValidator(0, 65535);
    assertTrue(range.validate(port, "65535", LocaleTypeConverter.DEFAULT).isValid());
    assertEquals("The value 70000 is out of range. It must be between 0 and 65535.",
        range.validate(port, "70000", LocaleTypeConverter.DEFAULT).getMessage());
    assertEquals("The value 'x' is not a valid number.", TypeValidator.instance().validate(port, "x", LocaleTypeConverter.DEFAULT).getMessage());
    assertEquals("The value 0 is out of range. It must be at least 1.",
        new RangeValidator(1, null).validate(port, "0", LocaleTypeConverter.DEFAULT).getMessage());

    PropertyDefinition type = new PropertyDefinition("FirewallType", "Firewall", "Firewall Type", "String", "NONE", "",
        "NONE,TUNNEL,SOCKS4,SOCKS5", "", "", "", false, 0, 20);
    assertTrue(EnumValidator.instance().validate(type, "socks5", LocaleTypeConverter.DEFAULT).isValid());
    assertEquals("The value 'HTTP' is not valid. The eligible values are: NONE, TUNNEL, SOCKS4, SOCKS5.",
        EnumValidator.instance().validate(type, "HTTP", LocaleTypeConverter.DEFAULT).getMessage());
    // an empty first eligible value keeps its place in the list
    PropertyDefinition level = new PropertyDefinition("Level", "", "Level", "String", "", "", ",LOW,HIGH", "", "", "", false, 0, 20);
    assertEquals("The value 'MID' is not valid. The eligible values are: , LOW, HIGH.",
        EnumValidator.instance().validate(level, "MID", LocaleTypeConverter.DEFAULT).getMessage());
  }
}
