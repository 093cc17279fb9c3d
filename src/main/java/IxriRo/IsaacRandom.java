/*
 * Pseudo-random int generator that keeps 256 words of internal memory and refills a 256-word
 * results buffer in batches. init scrambles memory, optionally from a seed, and then calls
 * generate once. next hands out buffered results and calls generate again when the buffer runs
 * out. accumulator, last and counter carry over between batches, so each batch depends on all
 * earlier ones. Without setSeed, every instance produces the same sequence.
 */
package IxriRo;

public class IsaacRandom {
	private int index;
	private int[] results;
	private int[] memory;
	
	private int accumulator;
	private int last;
	private int counter;
	
	public IsaacRandom() {
		results = new int[256];
		memory = new int[256];
		init(false);
	}
	
	/**
	 * Values are served from index 255 down to 0. The 256 set by init makes the first call return
	 * results[255] without regenerating, and the call after results[0] refills the buffer.
	 */
	public int next() {
		if (this.index-- == 0) {
			this.generate();
			this.index = 255;
		}
		return this.results[this.index];
	}
	
	/**
	 * Copies up to 256 seed words; a shorter seed leaves the rest zero and extra words are
	 * ignored. All state is reset first, so the same seed always reproduces the same sequence.
	 */
	public void setSeed(int[] seed) {
		memory = new int[256];
		results = new int[256];
		accumulator = 0;
		last = 0;
		counter = 0;
		System.arraycopy(seed, 0, results, 0, (results.length < seed.length ? results.length : seed.length));
		this.init(true);
	}
	
	/**
	 * Runs four rounds of mixing on the eight working words before the fill. With a seed, each
	 * block of eight results words is added in before mixing and then stored into memory. The
	 * unseeded path fills memory from the mixing alone.
	 */
	private void init(boolean usingPrng) {
		int  a, b, c, d, e, f, g, h;
		a = b = c = d = e = f = g = h = 0x9e3779b9; /* the golden ratio */

		for (int i=0; i<4; ++i)
		{
			a^=b<<11; d+=a; b+=c;
			b^=c>>>2; e+=b; c+=d;
			c^=d<<8; f+=c; d+=e;
			d^=e>>>16; g+=d; e+=f;
			e^=f<<10; h+=e; f+=g;
			f^=g>>>4; a+=f; g+=h;
			g^=h<<8; b+=g; h+=a;
			h^=a>>>9; c+=h; a+=b;
		}
		
		if (usingPrng) {
			for (int i=0; i<256; i+=8) { 
				a+=results[i  ]; b+=results[i+1]; c+=results[i+2]; d+=results[i+3];
				e+=results[i+4]; f+=results[i+5]; g+=results[i+6]; h+=results[i+7];
				a^=b<<11; d+=a; b+=c;
				b^=c>>>2; e+=b; c+=d;
				c^=d<<8; f+=c; d+=e;
				d^=e>>>16; g+=d; e+=f;
				e^=f<<10; h+=e; f+=g;
				f^=g>>>4; a+=f; g+=h;
				g^=h<<8; b+=g; h+=a;
				h^=a>>>9; c+=h; a+=b;
				memory[i  ]=a; memory[i+1]=b; memory[i+2]=c; memory[i+3]=d;
				memory[i+4]=e; memory[i+5]=f; memory[i+6]=g; memory[i+7]=h;
			}
			/* do a second pass to make all of the seed affect all of memory */
			for (int i=0; i<256; i+=8)
			{
				a+=memory[i  ]; b+=memory[i+1]; c+=memory[i+2]; d+=memory[i+3];
				e+=memory[i+4]; f+=memory[i+5]; g+=memory[i+6]; h+=memory[i+7];
				a^=b<<11; d+=a; b+=c;
				b^=c>>>2; e+=b; c+=d;
				c^=d<<8; f+=c; d+=e;
				d^=e>>>16; g+=d; e+=f;
				e^=f<<10; h+=e; f+=g;
				f^=g>>>4; a+=f; g+=h;
				g^=h<<8; b+=g; h+=a;
				h^=a>>>9; c+=h; a+=b;
				memory[i  ]=a; memory[i+1]=b; memory[i+2]=c; memory[i+3]=d;
				memory[i+4]=e; memory[i+5]=f; memory[i+6]=g; memory[i+7]=h;
			}
		
		} else {
			for (int i=0; i<256; i+=8)
			{
				a^=b<<11; d+=a; b+=c;
				b^=c>>>2; e+=b; c+=d;
				c^=d<<8; f+=c; d+=e;
				d^=e>>>16; g+=d; e+=f;
				e^=f<<10; h+=e; f+=g;
				f^=g>>>4; a+=f; g+=h;
				g^=h<<8; b+=g; h+=a;
				h^=a>>>9; c+=h; a+=b;
				memory[i  ]=a; memory[i+1]=b; memory[i+2]=c; memory[i+3]=d;
				memory[i+4]=e; memory[i+5]=f; memory[i+6]=g; memory[i+7]=h;
			}
		}
		
		this.generate();
		this.index = 256;
	}
	
	/**
	 * The first loop updates memory[0..127] while reading memory[128..255] through j; the second
	 * updates memory[128..255] while j restarts at 0. Each of the four steps per iteration applies
	 * a different shift to accumulator.
	 */
	private void generate() {
		
		int x, y;
		int i = 0, j = 128;

		counter++; /*    Increment the counter     */
		last += counter; /*    and the last result.        */

		int m = 256;
		// mask is 1020, so (x & mask) >>> 2 picks bits 2 to 9 of x as an index from 0 to 255. For
		// x = 13: 13 & 1020 = 12, and 12 >>> 2 = 3, which selects memory[3].
		int mask = (m - 1) << 2;

		// The second lookup takes bits 10 to 17 of y: y >>> 8 brings them to bits 2 to 9 for the mask.
		while (i < m/2) {
			x = memory[i];
			accumulator ^= accumulator << 13;
			accumulator += memory[j++];
			y = memory[(x & mask) >>> 2] + accumulator + last;
			memory[i] = y;
			last = memory[(y >>> 8 & mask) >>> 2] + x;
			results[i++] = last;

			x = memory[i];
			accumulator ^= accumulator >>> 6;
			accumulator += memory[j++];
			y = memory[(x & mask) >>> 2] + accumulator + last;
			memory[i] =  y;
			last = memory[(y >>> 8 & mask) >>> 2] + x;
			results[i++] = last;

			x = memory[i];
			accumulator ^= accumulator << 2;
			accumulator += memory[j++];
			y = memory[(x & mask) >>> 2] + accumulator + last;
			memory[i] =  y;
			last = memory[(y >>> 8 & mask) >>> 2] + x;
			results[i++] = last;

			x = memory[i];
			accumulator ^= accumulator >>> 16;
			accumulator += memory[j++];
			y = memory[(x & mask) >>> 2] + accumulator + last;
			memory[i] =  y;
			last = memory[(y >>> 8 & mask) >>> 2] + x;
			results[i++] = last;
		}
		
		j = 0;
		while(j < m/2) {
			x = memory[i];
			accumulator ^= accumulator << 13;
			accumulator += memory[j++];
			y = memory[(x & mask) >>> 2] + accumulator + last;
			memory[i] =  y;
			last = memory[(y >>> 8 & mask) >>> 2] + x;
			results[i++] = last;

			x = memory[i];
			accumulator ^= accumulator >>> 6;
			accumulator += memory[j++];
			y = memory[(x & mask) >>> 2] + accumulator + last;
			memory[i] =  y;
			last = memory[(y >>> 8 & mask) >>> 2] + x;
			results[i++] = last;

			x = memory[i];
			accumulator ^= accumulator << 2;
			accumulator += memory[j++];
			y = memory[(x & mask) >>> 2] + accumulator + last;
			memory[i] =  y;
			last = memory[(y >>> 8 & mask) >>> 2] + x;
			results[i++] = last;

			x = memory[i];
			accumulator ^= accumulator >>> 16;
			accumulator += memory[j++];
			y = memory[(x & mask) >>> 2] + accumulator + last;
			memory[i] =  y;
			last = memory[(y >>> 8 & mask) >>> 2] + x;
			results[i++] = last;
		}
	}
}
