package IxriRo;

/** What a frame reports its completion to; Frame only holds it. */
interface Callback {
}
