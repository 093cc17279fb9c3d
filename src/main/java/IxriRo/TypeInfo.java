package IxriRo;

/**
 * Default sizes of the JDBC types (java.sql.Types codes) for result metadata: the column size or
 * precision, the scale and the display size.
 */
class TypeInfo {
  static int getDefaultSize(int type) {
    switch (type) {
      case -7: case 16: return 1;
      case -6: return 3;
      case 5: return 5;
      case 4: return 10;
      case -5: return 19;
      case 7: case 6: return 7;
      case 8: return 15;
      case 2: case 3: return 38;
      case 91: return 10;
      case 92: return 8;
      case 93: return 23;
      case 66647: return 36;
      default: return 2000;
    }
  }

  static int getDefaultScale(int type) {
    return type == 93 ? 3 : 0;
  }

  /** The characters a value of the type and size needs when written. */
  static int getDisplaySize(int type, int size) {
    switch (type) {
      case -7: case 16: return 5;
      case -6: case 5: case 4: case -5: return size + 1;
      case 7: case 6: return 14;
      case 8: return 24;
      case 2: case 3: return size + 2;
      default: return size;
    }
  }
}
