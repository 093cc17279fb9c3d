package IxriRo;

public interface TreeVisitor
{
    /**
     * Paired callbacks around an ExecutionContext3; either one may abort with JsonWriteException.
     */
    void enter(ExecutionContext3 context) throws JsonWriteException;
    void exit(ExecutionContext3 context) throws JsonWriteException;
}
