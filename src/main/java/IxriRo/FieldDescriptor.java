/*
 * Holds a column type with its flags and length, read from a ByteReader in that order, and can
 * duplicate itself.
 */
package IxriRo;

class FieldDescriptor {
    public ColumnType value;
    public short flags;
    public short length;

    public FieldDescriptor() {
    }

    public FieldDescriptor(ByteReader reader) {
        this.value = reader.getColumnType();
        this.flags = reader.getFlags();
        this.length = reader.getLength();
    }

    /**
     * The value is duplicated through its own copy(), so a change to the copy's column type does
     * not reach the original.
     */
    public FieldDescriptor copy() {
        FieldDescriptor copy = new FieldDescriptor();
        copy.flags = this.flags;
        copy.length = this.length;
        copy.value = this.value.copy();
        return copy;
    }
}
