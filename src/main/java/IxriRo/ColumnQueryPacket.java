/*
 * Encodes and decodes a column query request as tag-value pairs in a packet payload: tags 1 to 6
 * carry the catalog, schema, table and column ids, the offset and the limit. Each field starts at
 * -1, which counts as unset, so toBytes writes only fields that hold another value; a field set to
 * -1 cannot be sent. Only the table and column ids have setters, so the other fields change only
 * through parse.
 */
package IxriRo;

class ColumnQueryPacket extends PacketHeader {

  private int catalogId;
  private int schemaId;
  private int tableId;
  private int columnId;
  private int offset;
  private int limit;

  public ColumnQueryPacket() {
    this.catalogId = -1;
    this.schemaId = -1;
    this.tableId = -1;
    this.columnId = -1;
    this.offset = -1;
    this.limit = -1;
  }

  public int getCatalogId() {
    return catalogId;
  }

  public int getSchemaId() {
    return schemaId;
  }

  public int getTableId() {
    return tableId;
  }

  public int getColumnId() {
    return columnId;
  }

  public int getOffset() {
    return offset;
  }

  public int getLimit() {
    return limit;
  }

  public void setTableId(int tableId) {
    this.tableId = tableId;
  }

  public void setColumnId(int columnId) {
    this.columnId = columnId;
  }

  /**
   * Tests bit 0 of the header flags only; for example, flags 3 gives true and flags 2 gives false.
   */
  public boolean isFlagSet() {
    return ((getFlags() & 1) == 1);
  }

  public void setFlag() {
    setFlags(getFlags() | 1);
  }  

  @Override
  public byte[] toBytes() {
    WireBuffer bc = new WireBuffer();
    if (catalogId != -1) {
      bc.writeTag(1);
      bc.writeValue(catalogId);
    }
    if (schemaId != -1) {
      bc.writeTag(2);
      bc.writeValue(schemaId);
    }

    if (tableId != -1) {
      bc.writeTag(3);
      bc.writeValue(tableId);
    }

    if (columnId != -1) {
      bc.writeTag(4);
      bc.writeValue(columnId);
    }

    if (offset != -1) {
      bc.writeTag(5);
      bc.writeValue(offset);
    }

    if (limit != -1) {
      bc.writeTag(6);
      bc.writeValue(limit);
    }

    // Set just before super.toBytes, so each call refreshes the header with the current field
    // values and type 4.
    setType(4);
    setPayload(bc.toByteArray());

    return super.toBytes();
  }

  @Override
  public void parse(byte[] data) {
    super.parse(data);

    WireBuffer bc = new WireBuffer(getPayload());
    // Fields whose tags are absent keep their current values, because parse does not reset them
    // first.
    while (bc.remaining() > 0) {
      switch (bc.readTag()) {
        case 1:
          catalogId = bc.readValue();
          break;

        case 2:
          schemaId = bc.readValue();
          break;

        case 3:
          tableId = bc.readValue();
          break;

        case 4:
          columnId = bc.readValue();
          break;

        case 5:
          offset = bc.readValue();
          break;

        case 6:
          limit = bc.readValue();
          break;

        default:
          // skip the value of an unknown tag
          bc.readValue();
          break;
      }
    }
  }
}
