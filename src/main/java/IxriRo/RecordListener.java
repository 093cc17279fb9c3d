/*
 * Callback interface for record events (insert, update, delete, select, refresh, validate, commit
 * and rollback), plus completion, string messages and a resource message with settings.
 */
package IxriRo;

interface RecordListener {
  void onInsert(Record message);
  void onUpdate(Record message);
  void onDelete(Record message);
  void onSelect(Record message);
  void onRefresh(Record message);
  void onValidate(Record message);
  void onCommit(Record message);
  void onRollback(Record message);
  void onComplete();
  void onNotify(String message);
  void onMessage(String message);
  void onResource(EdiSettings settings, String message);
}
