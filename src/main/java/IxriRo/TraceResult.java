package IxriRo;

/**
 * What ExecModel.endTrace hands back: the text of the finished trace.
 */
public interface TraceResult {
	String getText();
}
