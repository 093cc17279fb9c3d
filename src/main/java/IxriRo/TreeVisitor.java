package IxriRo;

public interface TreeVisitor
{
    /**
     * Paired callbacks around an ExecutionContext3; either one may abort with EngineException.
     */
    void enter(ExecutionContext3 context) throws EngineException;
    void exit(ExecutionContext3 context) throws EngineException;
}
