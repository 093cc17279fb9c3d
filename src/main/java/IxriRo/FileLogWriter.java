package IxriRo;

import java.util.Vector;

/** A log channel that writes to the file at filePath; subclasses open, write and close it. */
public abstract class FileLogWriter extends LogChannel
{
  protected final String filePath;
  protected final String level;

  protected FileLogWriter(String path, String level, Vector filters)
  {
    super(path, path, filters);
    this.filePath = path;
    this.level = level;
  }

  @Override
  protected void open() throws Exception
  {
    openFile();
  }

  @Override
  protected void write(int logLevel, String message, boolean flush) throws Exception
  {
    writeLine(logLevel, message, flush);
  }

  @Override
  protected void close() throws Exception
  {
    closeFile();
  }

  protected abstract void openFile() throws Exception;

  protected abstract void writeLine(int logLevel, String message, boolean immediateFlush) throws Exception;

  protected abstract void closeFile() throws Exception;
}
