/*
 * Handles a request that carries one chunk of bytes for one parameter of a prepared statement. The
 * statement is looked up by id in the PreparedStatementCache passed to the constructor, and the
 * chunk is appended to that parameter's stored value, so one value can be built up over several
 * requests. An unknown statement id raises a driver error; in every other case a NullStreamBlock
 * is returned.
 */
package IxriRo;

import cdata.sql.ErrorRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class BinaryParamWriter extends RequestHandler {

   private final PreparedStatementCache statements;

   public BinaryParamWriter(BaseCharsetInfo charsetInfo, SessionContext context, PreparedStatementCache positionalStatements) {
      super(charsetInfo, context);
      this.statements = positionalStatements;
   }

   @Override
   public WireResponse handle(WireRequest packet) throws Exception {
      // The statement id finds the prepared statement; the parameter id names the parameter.
      logger.log(2, context.logModule(), WireRequest.commandName(packet.command()) + " " + packet.statementId());
      PreparedStatementEntry statement = this.statements.find(packet.statementId());
      if (statement == null) {
         throw DriverErrors.toDriverException(new ErrorRecord(MessageFormatter.format("No prepared SQL statement.")));
      } else {
         // An index outside 0 to parameters.length - 1, or a null payload, is ignored without an
         // error, and the same NullStreamBlock reply is still returned.
         int paramIdx = (int)packet.paramId();
         byte[] buffer = packet.payload();
         // Appends the received chunk to any data already stored for this parameter.
         if (paramIdx > -1 && paramIdx < statement.parameters.length && buffer != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
               // Any value already stored for the parameter is cast to byte[]. For example, 3
               // stored bytes followed by a 2-byte chunk become a 5-byte value.
               byte[] prev = (byte[])statement.values[paramIdx];
               if (prev != null) {
                  out.write(prev);
               }

               out.write(buffer);
               // The joined bytes replace the stored value, so the chunks end up in the order the
               // requests were handled.
               statement.values[paramIdx] = out.toByteArray();
            } finally {
               try {
                  out.close();
               } catch (IOException e) {
               }
            }
         }

         return new NullStreamBlock();
      }
   }
}
