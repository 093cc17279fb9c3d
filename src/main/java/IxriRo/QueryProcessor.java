/*
 * Processes either a whole execution context or a single row; both calls may throw CodedException.
 */
package IxriRo;

public interface QueryProcessor {
  void process(ExecutionContext ctx) throws CodedException;

  void process(ResultRow3 row) throws CodedException;
  String getName();
}
