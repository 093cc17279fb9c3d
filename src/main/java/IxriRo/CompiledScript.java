package IxriRo;

/** A script compiled to a class, registered under ExtensionLoader.TYPE_SCRIPT. */
public interface CompiledScript {
}
