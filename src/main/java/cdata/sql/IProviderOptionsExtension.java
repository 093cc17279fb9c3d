package cdata.sql;

/**
 * A provider's own answers to the engine's options; it answers every option once installed.
 */
public interface IProviderOptionsExtension {
	void initialize() throws Exception;

	Object getConfig(DbOptions option);
}
