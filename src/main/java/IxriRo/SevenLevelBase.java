package IxriRo;

class SevenLevelBase extends SecretKeyPacket
{
	/**
	 * Tag 7 is set after the SecretKeyPacket constructor runs, replacing any tag it set.
	 */
	public SevenLevelBase()
	{
		((BasePacket) this).setTag(7);
	}
}
