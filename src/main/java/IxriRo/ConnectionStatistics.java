package IxriRo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The number of statements a connection has run. Where the connection has a Location, the count
 * is also kept in its stat file (stat.txt), rewritten on each update.
 */
public class ConnectionStatistics
{
  private final String statFile;
  private long statements;

  public ConnectionStatistics(String statFile)
  {
    this.statFile = statFile;
  }

  public static ConnectionStatistics create(JdbcConnection connection) throws CodedException
  {
    return new ConnectionStatistics(StringUtils.isNullOrEmpty(connection.getLocation()) ? null : connection.getStatFilePath());
  }

  public synchronized long getStatementCount()
  {
    return statements;
  }

  /** Counts one more statement; a stat file that cannot be written is reported (the count in memory stays right). */
  public synchronized void update() throws CodedException
  {
    statements++;
    if (statFile == null) return;
    try
    {
      Files.write(new File(statFile).toPath(), Long.toString(statements).getBytes(StandardCharsets.UTF_8));
    }
    catch (Exception e)
    {
      throw new CodedException("stat", "Cannot write the statistics file " + statFile + ": " + e.getMessage());
    }
  }
}
