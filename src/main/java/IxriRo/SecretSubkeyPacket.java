/*
 * Secret-key packet whose constructor fixes the packet tag at 7.
 */
package IxriRo;

class SecretSubkeyPacket extends SecretKeyPacket
{
	public SecretSubkeyPacket()
	{
		setTag(7);
	}
}
