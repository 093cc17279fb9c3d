package IxriRo;

/**
 * EngineConnectionContext under the name most of the engine uses for the connection it runs on.
 */
public interface ConnectionBase extends EngineConnectionContext {
}
