package IxriRo;

class BitBuffer {

    //bit stream buffer and handling
    public BitBufferState state = new BitBufferState();
    public int[] bits = new int[16];
}
