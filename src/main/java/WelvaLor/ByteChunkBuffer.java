/*
 * FIFO byte buffer that keeps each appended range as its own copied chunk and hands bytes back
 * from the front. append adds a chunk and raises size. drain walks the chunks from the head into a
 * reused collector, advancing a partly read chunk or removing a finished one, and lowers size by
 * what was collected.
 */
package WelvaLor;

class ByteChunkBuffer {

    class Chunk {
        public byte[] data;
        /**
         * Position of the first byte in data that drain has not yet returned.
         */
        public int offset;
    }

    private ChunkList chunks = new ChunkList();

    private int size = 0;

    private ByteArrayBuffer collector = new ByteArrayBuffer();

    public int getSize() {
        return size;
    }

    public byte[] drain(int maxBytes) {
        int APPROX_LEN = maxBytes;
        this.collector.clear();
        ChunkList.ChunkNode head = this.chunks.head();
        while (APPROX_LEN > 0 && head != null) {
            ByteChunkBuffer.Chunk curChunk = (ByteChunkBuffer.Chunk) head.chunk;
            int readableBytes = curChunk.data.length - curChunk.offset;
            // Takes the smaller of what is left in this chunk and what is still wanted. Example:
            // with chunks of 4 and 6 bytes, drain(7) takes 4 and removes the first chunk, then
            // takes 3 from the second, leaves its offset at 3 and breaks.
            int readable = Math.min(readableBytes, APPROX_LEN);
            this.collector.append(curChunk.data, curChunk.offset, curChunk.offset + readable);

            //move on
            curChunk.offset += readable;
            APPROX_LEN -= readable;
            if (curChunk.offset == curChunk.data.length) {
                //exhausted the chunk, remove the current one and move on
                ChunkList.ChunkNode oldHead = head;
                head = head.next;
                this.chunks.removeNode(oldHead);
            } else {
                break;
            }
        }
        this.size -= this.collector.pending();
        // The collector is cleared at the start of every drain, so the result of one call is built
        // only from the bytes taken in that call.
        if (this.collector.rawBytes().length == maxBytes) {
            return this.collector.rawBytes();
        } else {
            return this.collector.toBytes();
        }
    }

    public void append(byte[] bytes, int from, int len) {
        Chunk newChunk = new Chunk();
        newChunk.data = new byte[len];
        // The range is copied, so later writes to the caller's array do not change the buffered
        // bytes.
        System.arraycopy(bytes, from, newChunk.data, 0, len);
        this.chunks.append(newChunk);
        this.size += len;
    }
}
