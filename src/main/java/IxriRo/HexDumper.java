package IxriRo;

/** Formats bytes as hex lines of 16, each followed by the line break. */
class HexDumper {
    private final StringBuilder text = new StringBuilder();
    private String lineBreak = "\n";

    void setLineBreak(String lineBreak) {
        this.lineBreak = lineBreak;
    }

    void append(byte[] data) {
        for (int i = 0; i < data.length; i += 16) {
            for (int j = i; j < Math.min(i + 16, data.length); j++) {
                text.append(String.format("%02X ", data[j] & 0xFF));
            }
            text.append(lineBreak);
        }
    }

    String getText() {
        return text.toString();
    }
}
