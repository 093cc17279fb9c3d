/*
 * Enumerates four connection authentication stages, from Idle through Authenticated.
 */
package IxriRo;

/**
 * Connection states.
 */
enum MysqlAuthState
{
    Idle,
    SentScramble,
    AuthSwitch,
    Authenticated
}
