/*
 * Source of an elapsed duration, measured in nanoseconds.
 */
package IxriRo;

interface ElapsedTimer
{
	long getElapsedNanos();
}
