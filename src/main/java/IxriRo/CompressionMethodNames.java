/*
 * Maps a numeric compression method id to its display name.
 */
package IxriRo;

/**
 * Lookup table for compression method names
 */
class CompressionMethodNames {

	/**
	 * Compares the id against each listed code in turn and returns the first match. An id that
	 * matches no code yields the empty string, so a caller can't tell an unknown id from an
	 * unnamed one.
	 */
	public static String getMethodName(long id) {
		if (id == (long)0x3){
			return ("Delta");}
		else if (id == (long)0x30101){
			return ("Lzma");}
		else if (id == (long)0x3030103){
			return ("BCJ");}
		else if (id == (long)0x303011B){
			return ("BCJ2");}
		else if (id == (long)0x3030205){
			return ("PPC");}
		else if (id == (long)0x3030301){
			return ("Alpha");}
		else if (id == (long)0x3030401){
			return ("IA64");}
		else if (id == (long)0x3030501){
			return ("ARM");}
		else if (id == (long)0x3030605){
			return ("M68");}
		else if (id == (long)0x3030701){
			return ("ARMT");}
		else if (id == (long)0x3030805){
			return ("Sparc");}
		else if (id == (long)0x30401){
			return ("PPMD");}
		else if (id == (long)0x37F01){
			return ("Experimental");}
		else if (id == (long)0x40202){
			return ("BZip2");}
		else if (id == (long)0x0){
			return ("Copy");}
		else if (id == (long)0x40108){
			return ("Deflate");}
		else if (id == (long)0x6F10701){
			return ("AES256");}
		else if (id == (long)0x21){
			return ("Lzma2");}
		else return ("");
	}
	
}
