package IxriRo;

public interface TreeVisitor
{
    /**
     * Paired callbacks around an ScriptOperationContext; either one may abort with JsonWriteException.
     */
    void enter(ScriptOperationContext context) throws JsonWriteException;
    void exit(ScriptOperationContext context) throws JsonWriteException;
}
