package IxriRo;

/**
 * Connection states.
 */
enum ConnectionState2
{
    /**
     * Declaration order fixes the ordinals, so reordering changes any ordinal-based comparison.
     */
    Idle,
    SentScramble,
    AuthSwitch,
    Authenticated
}
