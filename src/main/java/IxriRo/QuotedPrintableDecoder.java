package IxriRo;

public class QuotedPrintableDecoder {

	byte[] remaining = new byte[0];

	/**
	 * Decodes the data. An incomplete sequence at the end is kept for the next call.
	 * @param b a buffer that contains the data to be decoded
	 * @param offset the offset in the data buffer
	 * @param length the number of bytes to decode
	 * @return a buffer with the decoded data
	 */
	public byte[] decode(byte[] b, int offset, int length){
		byte[] result = new byte[1];			
		byte[] src = new byte[remaining.length+length];
		System.arraycopy(remaining,0,src,0,remaining.length);
		System.arraycopy(b,offset,src,remaining.length,length);
		ByteQueue buffer = new ByteQueue();
		int start = 0;
		byte[] hex = new byte[2];		
		while (start < src.length){
			int j = start;
			byte b1 = src[j++];
			if (b1 == '='){
				// When an escape is cut off at the end of the input, the loop stops and the bytes
				// from start onward are kept for the next call.
				if (j >= src.length) break;
				byte b2 = src[j++];
				// "==" must be followed by CRLF and then the first hex digit. Any other byte after
				// the "==" throws.
				if (b2 == '='){
					if (j+2 >= src.length) break;
					if (src[j++] != '\r' || src[j++] != '\n') throw new ProtocolException(1, "Protocol error.");
					b2 = src[j++];
				}
				hex[0] = b2;
				if (j >= src.length) break;			
				hex[1] = src[j++];				
				// soft line break
				if (hex[0]=='\r' && hex[1]=='\n') {
					start = j;
					continue;
				}
				if ( ((hex[0]<'0' || hex[0]>'9') && (hex[0]<'A' || hex[0]>'F') && (hex[0]<'a' || hex[0]>'f'))
				|| ((hex[1]<'0' || hex[1]>'9') && (hex[1]<'A' || hex[1]>'F') && (hex[1]<'a' || hex[1]>'f')) )
				{
					throw new ProtocolException(1, "Protocol error.");
				}
				result[0] = (byte) ( ( (byte)(hex[0]-(hex[0]>96 ? 87 : (hex[0]>64 ? 55 : 48)) << 4 & 0xf0)
								| (byte)(hex[1]-(hex[1]>96 ? 87 : (hex[1]>64 ? 55 : 48)) & 0xf) ) & 0xff);
				buffer.writeBytes(result,0,1);			
			} else {
				buffer.writeByte(b1);
			}
			start = j;
		}
		remaining = ByteCodec.copyRange(src,start,src.length-start);
		return buffer.toByteArray();
	}
}
