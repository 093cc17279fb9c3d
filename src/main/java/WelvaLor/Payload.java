package WelvaLor;

/** The content carried by a message; BinaryPayload holds it as bytes. */
public interface Payload
{
}
