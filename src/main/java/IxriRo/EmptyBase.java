package IxriRo;

/**
 * Declares no members; it only provides a shared abstract type.
 */
abstract class EmptyBase
{}
