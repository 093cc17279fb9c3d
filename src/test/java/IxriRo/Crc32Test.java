package IxriRo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import org.junit.jupiter.api.Test;

class Crc32Test {

    @Test
    void matchesTheJdkCrc32OverBlocksAndSingleBytes() {
        byte[] data = "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.US_ASCII);
        CRC32 reference = new CRC32();
        reference.update(data);

        Crc32 crc = new Crc32();
        crc.update(data, 0, 10);
        for (int i = 10; i < data.length; i++) {
            crc.update(data[i]);
        }
        assertEquals((int) reference.getValue(), crc.getValue());

        crc.reset();
        crc.update(data, 4, 5);
        reference.reset();
        reference.update(data, 4, 5);
        assertEquals((int) reference.getValue(), crc.getValue());
    }
}
