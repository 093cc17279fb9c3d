package IxriRo;

/**
 * The type of a metadata result (MetadataResult); it declares no members.
 */
abstract class MetadataResultBase
{}
