package IxriRo;

/**
 * The 7z/xz delta filter: encoding subtracts, and decoding adds, the byte distance positions back;
 * buffer carries the last distance bytes between calls.
 */
class DeltaFilter implements ByteFilter {

    int distance;
    byte[] buffer;

    public DeltaFilter() {
        distance = 1;
        buffer = new byte[256];
    }

    private void clearBuffer() {
        for (int j = 0; j < 256; j++) {
            buffer[j] = 0;
        }
    }

    @Override
    public void reset() {
        // Zeroed feedback means the first distance bytes after a reset pass through unchanged.
        clearBuffer();
    }

    @Override
    public int transform(byte[] data, int length, boolean encode) {
        if (encode) {
            subtractFeedback(buffer, distance, data, length);
        } else {
            addFeedback(buffer, distance, data, length);
        }
        // Data is changed in place and its length never changes.
        return length;
    }

    @Override
    public byte[] getState() {
        byte[] result = new byte[1];
        // Stored as one less than distance, so the default distance 1 is saved as 0 and setState
        // adds the 1 back.
        result[0] = (byte)(distance - 1);
        return result;
    }

    @Override
    public void setState(byte[] state) {
        if (state != null && state.length > 0) {
            distance = (state[0] & 0xff) + 1;
        }
    }

    // Each byte is reduced by the input byte seen feedbackSize positions earlier; the
    // trailing input bytes are kept in buffer for the next call.
    private static void subtractFeedback(byte[] buffer, int feedbackSize, byte[] data, int length) {
        byte[] state = new byte[256];
        copyBytes(state, 0, buffer, 0, feedbackSize);
        int pos = 0;
        int stateIndex = 0;
        while (pos < length) {
            for (stateIndex = 0; stateIndex < feedbackSize && pos < length; stateIndex++, pos++) {
                byte temp = data[pos];
                data[pos] = (byte)(temp - state[stateIndex]);
                state[stateIndex] = temp;
            }
        }
        // After the loop stateIndex is the slot after the newest byte, which holds the oldest. The
        // two copies rotate state so buffer starts with the oldest byte. For example, feedbackSize
        // 4 and length 6 end at stateIndex 2, giving buffer = state[2], state[3], state[0],
        // state[1].
        if (stateIndex == feedbackSize) {
            stateIndex = 0;
        }
        copyBytes(buffer, 0, state, stateIndex, feedbackSize - stateIndex);
        copyBytes(buffer, feedbackSize - stateIndex, state, 0, stateIndex);
    }

    private static void copyBytes(byte[] dest, int destStart, byte[] src, int srcStart, int count) {
        for (int k = 0; k < count; k++) {
            dest[destStart + k] = src[srcStart + k];
        }
    }

    // Each byte is increased by the output byte produced feedbackSize positions earlier; the
    // trailing output bytes are kept in buffer for the next call.
    private static void addFeedback(byte[] buffer, int feedbackSize, byte[] data, int length) {
        byte[] state = new byte[256];
        int stateIndex = 0;
        copyBytes(state, 0, buffer, 0, feedbackSize);
        int pos = 0;
        while (pos < length) {
            for (stateIndex = 0; stateIndex < feedbackSize && pos < length; stateIndex++, pos++) {
                state[stateIndex] = data[pos] = (byte)((byte)(state[stateIndex] + data[pos]) & 0xFF);
            }
        }
        if (stateIndex == feedbackSize) {
            stateIndex = 0;
        }
        copyBytes(buffer, 0, state, stateIndex, feedbackSize - stateIndex);
        copyBytes(buffer, feedbackSize - stateIndex, state, 0, stateIndex);
    }
}
