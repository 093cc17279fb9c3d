/*
 * Joins s, t and c with NUL separators in that order, optionally encodes the result with
 * ByteCodec, and strips line breaks when encoding is 1.
 */
package IxriRo;

class KeyComposer extends KeyFormatter{
	
	public KeyComposer(){
		super();
	}
	
	public String composeKey(String t, String c, String s){
		String h = s + '\0' + t + '\0' + c;
		
		if(encoding != -1){
			h = ByteCodec.encode(encoding, h);
			
			if(encoding == 1){
				h = h.replace("\r","").replace("\n", "");
			}
		}
		
		return h;
	}
	
}
