package IxriRo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.logging.*;
import java.util.logging.Handler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Log files roll at their size limit, old ones are pruned; console and java.util.logging channels write. */
class FormatsLoggingTest {

  @TempDir Path dir;

  @Test
  void logFileRollsAtItsLimitAndPrunesOldFiles() throws Exception {
    String path = dir.resolve("app.log").toString();
    RollingFileWriter log = new RollingFileWriter(path, "3", 300, 3, new Vector<>());
    log.open();
    for (int i = 0; i < 60; i++) {
      // all files of one age, as in a fast run: the live file and the newest rolled ones stay
      for (File f : dir.toFile().listFiles()) f.setLastModified(1_000_000_000_000L);
      log.write(1, String.format("line %03d of the driver log", i), true);
    }
    log.close();
    File[] files = dir.toFile().listFiles();
    assertEquals(3, files.length, Arrays.toString(files));
    Arrays.sort(files, Comparator.comparing((File f) -> f.getName().equals("app.log") ? "~" : f.getName()));
    StringBuilder kept = new StringBuilder();
    for (File f : files) {
      assertTrue(f.getName().matches("app(_[0-9_]+)?\\.log"), f.getName());
      assertTrue(f.length() < 300 + 40, f + " " + f.length());
      kept.append(Files.readString(f.toPath()));
    }
    String[] lines = kept.toString().split("\\R");
    for (int i = 0; i < lines.length; i++)
      assertEquals(String.format("line %03d of the driver log", 60 - lines.length + i), lines[i]);
  }

  @Test
  void rollingStreamNumbersItsFiles() throws Exception {
    String name = dir.resolve("out??.bin").toString();
    try (RollingFileOutputStream out = new RollingFileOutputStream(name, 100, true)) {
      out.write(new byte[150]);
      out.write(7);
      out.write(new byte[99]);
    }
    assertEquals(100, Files.size(dir.resolve("out00.bin")));
    assertEquals(100, Files.size(dir.resolve("out01.bin")));
    assertEquals(50, Files.size(dir.resolve("out02.bin")));
    assertThrows(ProtocolException.class, () -> new RollingFileOutputStream(dir.resolve("out00.bin").toString(), 0, false));
  }

  @Test
  void consoleAndJavaLoggingChannelsWrite() throws Exception {
    PrintStream saved = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setOut(new PrintStream(captured, true));
    try {
      new ConsoleLogWriter("CONSOLE://", "", new Vector<>()).write(1, "to the console", true);
    } finally {
      System.setOut(saved);
    }
    assertEquals("to the console" + System.lineSeparator(), captured.toString());

    List<LogRecord> records = new ArrayList<>();
    Logger logger = Logger.getLogger("formats.test");
    logger.setLevel(Level.ALL);
    logger.setUseParentHandlers(false);
    logger.addHandler(new Handler() {
      public void publish(LogRecord r) { records.add(r); }
      public void flush() { }
      public void close() { }
    });
    JavaLogChannel channel = new JavaLogChannel("JDBCODBC", "JAVALOG://formats.test", new Vector<>());
    channel.write(0, "warned", false);
    channel.write(3, "detail", false);
    assertEquals(2, records.size());
    assertEquals(Level.WARNING, records.get(0).getLevel());
    assertEquals(Level.FINE, records.get(1).getLevel());
    assertEquals("detail", records.get(1).getMessage());
    assertEquals("JDBCODBC", records.get(1).getSourceMethodName());
  }
}
