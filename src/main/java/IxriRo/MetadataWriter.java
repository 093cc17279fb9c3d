/*
 * Declares a LogSink that receives table metadata through separate calls: the table's main row,
 * its flags and range, plus column, key and remark entries.
 */
package IxriRo;

public interface MetadataWriter extends LogSink {
    void writeTableRow(String name, String schema, int record_size, String description, long entry_type, String owner, String type, String cachename, String partition, boolean hashmixed, boolean case_name, int bitmaped_depth);

    void writeFlags(int cas_flag, int updated_recorded, boolean calendar);

    void writeRange(String cas_based, int primary, int case_mode);

    void writeColumn(String name, String value, String value_code, boolean end, int col_alignment);

    void writeKey(String first, String value, String col, String name, String id);

    void writeComment(String remarks);
}
