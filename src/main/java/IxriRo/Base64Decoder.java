/*
 * Decodes Base64 text held in a ByteArrayView into raw bytes. getWholeGroupLength cuts the input
 * down to a multiple of four characters. convertGroups turns each four-character group into up to
 * three bytes through a 128-entry lookup table built once in the constructor. convertTail pads a
 * short remainder with '=' characters before passing it to convertGroups.
 */
package IxriRo;

import java.io.IOException;

class Base64Decoder extends Base64StreamCodec {
	/**
	 * Indexed by the input byte's value, so only 0 to 127 can be looked up. -1 marks a rejected
	 * character and 99 a marker that convertGroups treats as padding. A byte outside the range
	 * throws inside convertGroups and surfaces as an IOException.
	 */
	private final byte[] decodeTable = new byte[128];
	
	Base64Decoder() {
		// Entries are written strictly in index order by the post-increment, so adding or removing
		// a line shifts every later mapping. The final write, without increment, fills index 127.
		int i=0;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;//005
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;//010
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;//015
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;//020
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;//025
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;//030
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;//035
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;//040
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = 62;
		decodeTable[i++] = -1;//045
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = 63;
		decodeTable[i++] = 52;
		decodeTable[i++] = 53;//050
		decodeTable[i++] = 54;
		decodeTable[i++] = 55;
		decodeTable[i++] = 56;
		decodeTable[i++] = 57;
		decodeTable[i++] = 58;//055
		decodeTable[i++] = 59;
		decodeTable[i++] = 60;
		decodeTable[i++] = 61;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;//060
		decodeTable[i++] = -1;
		decodeTable[i++] = 99;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;//065
		decodeTable[i++] = 0;
		decodeTable[i++] = 1;
		decodeTable[i++] = 2;
		decodeTable[i++] = 3;
		decodeTable[i++] = 4;//070
		decodeTable[i++] = 5;
		decodeTable[i++] = 6;
		decodeTable[i++] = 7;
		decodeTable[i++] = 8;
		decodeTable[i++] = 9;//075
		decodeTable[i++] = 10;
		decodeTable[i++] = 11;
		decodeTable[i++] = 12;
		decodeTable[i++] = 13;
		decodeTable[i++] = 14;//080
		decodeTable[i++] = 15;
		decodeTable[i++] = 16;
		decodeTable[i++] = 17;
		decodeTable[i++] = 18;
		decodeTable[i++] = 19;//085
		decodeTable[i++] = 20;
		decodeTable[i++] = 21;
		decodeTable[i++] = 22;
		decodeTable[i++] = 23;
		decodeTable[i++] = 24;//090
		decodeTable[i++] = 25;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;//095
		decodeTable[i++] = -1;
		decodeTable[i++] = -1;
		decodeTable[i++] = 26;
		decodeTable[i++] = 27;
		decodeTable[i++] = 28;//100
		decodeTable[i++] = 29;
		decodeTable[i++] = 30;
		decodeTable[i++] = 31;
		decodeTable[i++] = 32;
		decodeTable[i++] = 33;//105
		decodeTable[i++] = 34;
		decodeTable[i++] = 35;
		decodeTable[i++] = 36;
		decodeTable[i++] = 37;
		decodeTable[i++] = 38;//110
		decodeTable[i++] = 39;
		decodeTable[i++] = 40;
		decodeTable[i++] = 41;
		decodeTable[i++] = 42;
		decodeTable[i++] = 43;//115
		decodeTable[i++] = 44;
		decodeTable[i++] = 45;
		decodeTable[i++] = 46;
		decodeTable[i++] = 47;
		decodeTable[i++] = 48;//120
		decodeTable[i++] = 49;
		decodeTable[i++] = 50;
		decodeTable[i] = 51;
	}

	@Override
	public int getWholeGroupLength(int sz) {
		// Drops the incomplete remainder: for sz 10 this returns 8, leaving 2 characters for
		// convertTail.
		return sz - sz % 4;
	}
	
	@Override
	public byte[] convertGroups(ByteArrayView buff, int sz) throws IOException {
        try {
	        // Capacity assumes three output bytes per four input characters, e.g. 8 characters
	        // give 6.
	        AppendableByteBuffer res = new AppendableByteBuffer((int)(sz*.75));
	        byte[] group = new byte[4];
	        for(int i=0; i<sz; i+=4)
	        {
	            group[0] = decodeTable[buff.byteAt(i)];
	            group[1] = decodeTable[buff.byteAt(i+1)];
	            group[2] = decodeTable[buff.byteAt(i+2)];               
	            group[3] = decodeTable[buff.byteAt(i+3)];                   

	            if(group[0]<0 || group[1]<0 || group[2]<0 || group[3]<0)
	            {
	            	throw new WrappedException("base64 data contains an invalid character.");
	            }
	            // Tested from the last position backwards. No marker at position 3 gives three
	            // bytes, and a marker from position 3 only gives two. Markers from position 2 give
	            // one byte. Markers from position 1 on, with a real value at 0, are an error, and
	            // four markers append nothing.
	            if(group[3]!=99)
	            {
	                // The 6-bit values are spread across bytes by shifts: for values 19, 22, 5 and
	                // 46 the bytes are 76|1=77, (352|1)&0xff=97 and (320|46)&0xff=110.
	                res.append((byte)(((group[0]<<2)|(group[1]>>>4))&0xff))
	                .append((byte)(((group[1]<<4)|(group[2]>>>2))&0xff))
	                .append((byte)(((group[2]<<6)|(group[3]))&0xff));
	            }
	            else if(group[2]!=99)
	            {
	            	res.append((byte)(((group[0]<<2)|(group[1]>>>4))&0xff))
	                .append((byte)(((group[1]<<4)|(group[2]>>>2))&0xff));
	            }
	            else if(group[1]!=99)
	            {
	            	res.append((byte)(((group[0]<<2)|(group[1]>>>4))&0xff));
	            }
	            else if(group[0]!=99)
	            {
	            	throw new WrappedException("base64 data is incorrect size.");
	            }
	        }
	        return res.toByteArray();
        }
        catch(Exception e)
        {
            // Every failure, including the WrappedException messages above, leaves as an
            // IOException with the original as cause.
            throw new IOException("Failed to decode Base64 data.", e);
        }
	}

	@Override
	public byte[] convertTail(ByteArrayView buff, int sz) throws IOException {
		// For sz from 1 to 3 the convertGroups loop still runs once because 0 < sz and reads four
		// positions, so the buffer must hold four characters after padding. For sz 0, four '=' are
		// inserted but the loop never runs and an empty array is returned.
		if(sz<4) {
			byte[] pad = new byte[4-sz];
			for(int i=0; i<4-sz; i++) {
				pad[i] = '=';
			}
			
			buff.insert(buff.positionOf(0), pad);
		}
		

		// The 4-to-3 conversion lives in convertGroups.
		return convertGroups(buff, sz);
		
		
	}	
	
}
