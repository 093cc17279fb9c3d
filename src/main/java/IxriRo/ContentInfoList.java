/*
 * Encodes a DER SEQUENCE (tag 0x30) of ContentInfoElement items. Each item is encoded into a
 * separate builder, the tag is written there after the contents, and those bytes are appended to
 * the caller's encoder. Items created during decoding are ContentInfoElement objects.
 */
package IxriRo;

class ContentInfoList extends ElementSequence
{
    public ContentInfoList()
    {
        this.tagNumber = 0x30;
    }


    @Override
    public void encode(DerElementBuilder encoder) throws ProtocolException
    {
        DerElementBuilder seq = new DerElementBuilder();

        for (int i = 0; i < elements.size(); i++)
        {
            // Any other element type stops the encoding with error 222 before any byte reaches the
            // outer encoder.
            if (elements.get(i) instanceof ContentInfoElement)
                ((ContentInfoElement) elements.get(i)).encode(seq);
            else
                throw new ProtocolException(222, "Type validation error in ContentInfos.");
        }

        seq.writeTag(tagNumber);
        encoder.writeBytes(seq.toByteArray());
    }


    @Override
    protected Element createElement()
    {
        return new ContentInfoElement();
    }
}
