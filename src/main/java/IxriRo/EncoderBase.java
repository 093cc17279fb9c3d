package IxriRo;

/** Base of the LZMA encoder's coders (RangeEncoder); it holds no state of its own. */
public abstract class EncoderBase
{
}
