/*
 * Reassembles byte segments that arrive at any offset into one in-order stream. offset is the next
 * byte expected, and segments ahead of it wait in chunks, sorted by start. Once the gap closes,
 * write merges them and exposes the contiguous bytes through getData until the next write.
 */
package IxriRo;

class OffsetBuffer {
	private long offset = 0;
	private SortedNodeList chunks = new SortedNodeList();
	private byte[] data = null;

	public long getOffset(){
		return offset;
	}
	
	public byte[] getData(){
		return data;
	}
	
	// Returns -1 if the bytes were already consumed, 0 if contiguous data is ready, 1 if buffered for later
	public int write(long off, byte[] bytes){
		data = null;
		
		long start = off;
		long len = bytes.length;
		
		if((start + len) <= offset){
			return -1;
		}
		else if(start < offset){
			int diff = (int)(offset - start);
			len -= diff;
			bytes = ByteCodec.subArray(bytes, diff, (int)len);
			start = offset;
		}
		
		if(start == offset){
			if(!chunks.isEmpty() && ((Chunk)chunks.first().value).offset <= (start + len)){
				// Merge buffered chunks that now follow contiguously
				ByteQueue bo = new ByteQueue();
				bo.append(bytes);
				
				long end = start + len;
				
				NodeList.Node node = chunks.first();
				
				while(node != null){
					Chunk c = (Chunk)node.value;

					if(end < c.offset){
						break;
					}
					else if(end >= c.offset && end < c.end()){
						int diff = (int)(end - c.offset);
						bo.appendRange(c.data, diff, c.data.length);
						end = c.end();
					}

					node = node.next;
				}
				
				if(node != null){
					chunks.removeBefore(node);
				}
				else{
					chunks.clear();
				}
				
				offset = end;
				
				this.data = bo.toByteArray();
				
				return 0;
			}
			else{
				offset += len;
				
				this.data = bytes;
				
				return 0;
			}
		}
		
		// This segment starts beyond offset, so it is held until the gap fills.
		Chunk c = new Chunk(start, bytes);
		chunks.insert(start, c);

		return 1;
	}
	
	public void reset(){
		offset = 0;
		chunks.clear();
		data = null;
	}
	
	class Chunk {
		public long offset = 0;
		public byte[] data = null;
		
		public Chunk(long o, byte[] d){
			offset = o;
			data = d;
		}
		
		public long end(){
			return offset + (data == null?0:data.length);
		}
	}

}
