package IxriRo;

import cdata.sql.ErrorRecord;
import cdata.sql.FunctionEvaluationContext;

import java.nio.charset.Charset;
import java.sql.Types;

/**
 * Provides the implementation for the text_decode function.
 */
public class TextDecodeFunction extends BaseFunction {
    /**
     * Creates an instance of the function.
     */
    public TextDecodeFunction() {
        super("TEXT_DECODE", Types.VARCHAR, 2, 2);
    }

    /**
     * Decodes the binary first argument with the charset named by the second argument.
     * Returns null when either argument is null.
     * 
     * @param context {@link FunctionEvaluationContext} evaluation context of the function
     * @param args {@link Object} Array of values
     */
    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        checkArguments(args);

        // A null in either argument gives null. The type
        // checks run only after this null check.
        if (isNull(args[0]) || isNull(args[1])) {
            return null;
        } else if (!(args[0] instanceof byte[])) {
            throw ErrorFactory.toDriverException(
               new ErrorRecord.Builder()
                      .withCode(327684)
                      .withMessage("TEXT_DECODE requires a binary array as the first input.")
                      .build()
            );
        } else if (!(args[1] instanceof String)) {
            throw ErrorFactory.toDriverException(
               new ErrorRecord.Builder()
                      .withCode(327684)
                      .withMessage("TEXT_DECODE requires a Charset name as the second input.")
                      .build()
            );
        }

        String             charsetName = (String) args[1];
        // An invalid or unsupported charset name makes Charset.forName throw. That exception is
        // not wrapped.
        Charset            charset     = Charset.forName(charsetName);
        // Malformed byte sequences are replaced with the charset's replacement character rather
        // than raising an error.
        String             result      = new String((byte[]) args[0], charset);
        return result;
    }
}
