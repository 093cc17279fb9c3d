package IxriRo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Session state for timeouts, interrupts, thread tracking and optional recording of traffic as an
 * expect script. Waits and state changes synchronize on monitor.
 */
public class SessionTracer extends SessionBase
{    
  
  
  /**
   * Set once at class load, from whether java.awt.EventQueue can be loaded.
   */
  static private boolean awtAvailable = true;
    
    
  /**
   * Step kinds for logStepFull: client data is recorded as expect, server data as send, and info
   * is not recorded.
   */
  static final int CLIENT_KIND = 0;
  
    
  static final int SERVER_KIND = 1;
  
   
  static final int INFO_KIND = 2;
  
  
  static final int LEVEL_OFF = 0;
  
    
  static final int LEVEL_ON = 1;
  
    
  static final int LEVEL_FULL = 2;
  
    
  static final String[] KIND_NAMES = { "CLIENT", "SERVER", "INFO" };
  
  
  static protected PlatformTimer timer = null;
  
    
  static protected int jdkVersion = 1;
  
  
  static protected String androidRelease = ""; 
  
  
  static protected double androidVersion = 0.0;
  
  
  protected boolean daemonThreads = true;
   
    
  static int getJdkVersion()
  {
    return jdkVersion;
  }
  
    
  private static boolean canSimulateJdk(int v)
  {
  // A JDK version can be simulated only at or below the detected one. A higher request prints a
  // warning and leaves the timer unchanged.
  boolean result = v <= SessionTracer.jdkVersion;
    if (! result)
    {
      System.err.println("Cannot simulate JDK " + v + ". Current JDK is " + System.getProperty("java.version", "unknown") + ".");
    }
    return result;
  }
  
    
  private static void initTimer(int jdkVersion)
  {
    if (canSimulateJdk(jdkVersion))
    {
      // Version 1 uses Jdk11Timer, versions 2 and 3 use Jdk12Timer, and 4 and later use
      // Jdk14Timer.
      if (jdkVersion < 2)
      {
        timer = new Jdk11Timer();
      }
      else if (jdkVersion < 4)
      {
        timer = new Jdk12Timer();
      }
      else
      {
        timer = new Jdk14Timer();
      }
    }
  }
  
     
  static PlatformTimer getTimer()
  {
    return timer;
  }
  
  protected IntStatus lock = null;
  
   
  protected int timeoutCount = 0;
  
    
  protected long timeoutStart = 0L;
  
    
  protected boolean absoluteTimeout = false;
  
 
  protected int timeoutUnit = 1000;
  
    
  protected int delay = 0;
  
    
  protected long lastActivityTime = 0L;
  
    
  protected Thread currentThread = null;
  
  
  private Vector threadStack = new Vector();
  
    
  protected boolean synchronizeEvents = false;
  
 
  private boolean useMasterThread = true;
  
    
  private boolean guiAvailable = false;
  
  
  private boolean useCustomAwtQueue = true;
  
    
  private String recordFile = "";
  
 
  private FileOutputStream recordStream = null;
  
    
  protected ByteRecorder recorder = null;
  
  
  private String threadCulture = "";
  
   
  private String threadUICulture = "";
  
      
  static
  {
    try
    {
      awtAvailable = (Class.forName("java.awt.EventQueue") != null);
    }
    catch (Exception e)
    {
      // Errors are caught as well, since a missing class can surface as a linkage error rather
      // than an exception.
      awtAvailable = false;
    }
    catch (Error e)
    {
      awtAvailable = false;
    }
    
    String v = System.getProperty("java.version", "1.1");  
    if(System.getProperty("java.vm.name").equals("Dalvik"))
    {
      try
      {
        androidRelease = (String) Class.forName("android.os.Build$VERSION")
                                    .getField("RELEASE")
                                    .get(null);
        // Keeps the leading digits and the first dot only. "4.0.3" stops at the second dot and
        // parses as 4.0, and "7.1.2_r1" gives 7.1.
        String release = androidRelease.trim();
        int i = release.indexOf(".");
        for(int pos = 0; pos < release.length(); pos++)
        {
          if(!(pos == i) && !Character.isDigit(release.charAt(pos)))
          {
            release = release.substring(0, pos);
            break;
          }
        }
      
        // Any reflection or parse failure leaves androidVersion at 0.0.
        androidVersion = Double.parseDouble(release);
      }
      catch(Exception ex)
      {
        //not Android (or something is misconfigured)
      }
      catch(Error er)
      {
        //not Android (or something is misconfigured)
      }
    }
    
    // The version text is compared as a string, so "1.6.0_45" falls below "1.7" and yields 6.
    // Dalvik reporting "0" is treated as 5, and anything at or above "1.8" is capped at 7.
    if(v.equals("0") && System.getProperty("java.vm.name").equals("Dalvik"))
    {
      jdkVersion = 5;
    }
    else if (v.compareTo("1.2") < 0)
    {
      jdkVersion = 1;
    }
    else if (v.compareTo("1.3") < 0)
    {
      jdkVersion = 2;
    }
    else if (v.compareTo("1.4") < 0)
    {
      jdkVersion = 3;
    }
    else if (v.compareTo("1.5") < 0)
    {
      jdkVersion = 4; 
    }
    else if (v.compareTo("1.6") < 0)
    {
      jdkVersion = 5; 
    }
    else if (v.compareTo("1.7") < 0)
    {
      jdkVersion = 6;
    }
    else if (v.compareTo("1.8") < 0)
    {
      jdkVersion = 7;
    }
    else
    {
      //use the highest supported JDK
      jdkVersion = 7;
    }

    initTimer(jdkVersion);
  }
  
    
  SessionTracer(Object lock)
  {
    super(lock);
    try
    {
      setGuiAvailable(awtAvailable);
      // On JDK 7 and later the custom AWT event queue starts off. A failure from setGuiAvailable
      // is ignored.
      if(getJdkVersion() >= 7)
      {
        useCustomAwtQueue = false;
      }
    }
    catch (NumericCodeException e)
    {
    }
  }
  
  
  /**
   * Sets the useMasterThread value
   * 
   * @param v  The new useMasterThread value
   */
  protected void setUseMasterThread(boolean v)
  {
    useMasterThread = v;
  }
  
  
  /**
   * Is Use Master Thread
   * 
   * @return   The result of the operation
   */
  protected boolean isUseMasterThread()
  {
    return useMasterThread;
  }
  
  
  /**
   * Sets the Synchronize Events
   * 
   * @param v  The new synchronize Events
   */
  protected void setSynchronizeEvents(boolean v)
  {
    synchronizeEvents = v;
  }
  
  
  /**
   * Is SynchronizeEvents
   * 
   * @return   The synchronize Events value
   */
  protected boolean isSynchronizeEvents()
  {
    return synchronizeEvents;
  }
  
  
  /**
   * Attaches the Master Thread
   */
  void attachMasterThread()
  {
    if (useMasterThread)
    {
      setThread(ThreadUtil.current());
    }
  }
  
  
  /**
   * Gets the Thread
   * 
   * @return   The Thread value
   */
  Thread getThread()
  {
    return currentThread;
  }
  
  
  /**
   * Sets the thread, remembering the previous one
   * 
   * @param t  The Thread
   */
  void setThread(Thread t)
  {
    // The previous thread is pushed even when null, so popThread can restore it. Setting the same
    // thread again pushes nothing.
    if (currentThread != t)
    {
      threadStack.addElement(currentThread);
      currentThread = t;
    }
  }
  
  
  /**
   * Pops the Thread
   */
  void popThread()
  {
    if (threadStack.size() > 0)
    {
      // Restores the most recently replaced thread. With an empty stack the thread becomes null.
      currentThread = (Thread)(threadStack.elementAt(threadStack.size() - 1));
      threadStack.removeElementAt(threadStack.size() - 1);
    }
    else
    {
      currentThread = null;
    }
  }


  /** 
   * Gets the Culture
   * 
   * @return   The Culture value
   */
  public String getCulture()
  {
    return threadCulture;
  }
  
  
  /** 
   * Sets the Culture
   * 
   * @param s  The Culture
   */
  public void setCulture(String s)
  {
    threadCulture = s;
  }
  
  
  /**
   * Gets the UICulture
   * 
   * @return   The UICulture value
   */
  public String getUICulture()
  {
    return threadUICulture;
  }
  
  
  /**
   * Sets the UI Culture
   * 
   * @param s  The UI Culture
   */
  public void setUICulture(String s)
  {
    threadUICulture = s;
  }
  
  
  /**
   * Reads or writes a configuration setting
   * 
   * @param setting               The setting
   * @return                      The current value when queried, else an empty string
   * @exception NumericCodeException    On error
   */
  @Override
  protected String applySetting(ConfigSetting setting) throws NumericCodeException
  {
    // A query returns the setting's current value as text, and a set applies the new value and
    // returns "". Unknown names go to the base class.
    if (setting.is("AbsoluteTimeout"))
    {
      if (setting.isQuery())
      {
        return isAbsoluteTimeout() + "";
      }
      setAbsoluteTimeout(setting.getBoolean());
    }
    else if (setting.is("UseMasterThread"))
    {
      if (setting.isQuery())
      {
        return isUseMasterThread() + "";
      }
      setUseMasterThread(setting.getBoolean());
    }
    else if (setting.is("SynchronizeEvents"))
    {
      if (setting.isQuery())
      {
        return isSynchronizeEvents() + "";
      }
      setSynchronizeEvents(setting.getBoolean());
    }
    else if (setting.is("TimeoutInMilliseconds"))
    {
      if (setting.isQuery())
      {
        // true means timeout counts are in milliseconds and false means seconds, so a count of 30
        // is 30 ms or 30000 ms.
        return (timeoutUnit == 1) + "";
      }
      timeoutUnit = (setting.getBoolean() ? 1 : 1000);
    }
    else if (setting.is("GuiAvailable"))
    {
      if (setting.isQuery())
      {
        return isGuiAvailable() + "";
      }
      setGuiAvailable(setting.getBoolean());
    }
    else if (setting.is("RecordToFile"))
    {
      if (setting.isQuery())
      {
        return getRecordFile();
      }
      setRecordFile(setting.getString());
    }
    else if (setting.is("RecordToString"))
    {
      if (setting.isQuery())
      {
        return (recorder == null) ? "" : ByteText.toText(recorder.getBytes());
      }
      // "on" starts a new recorder and discards earlier bytes. Any other value stops in-memory
      // recording.
      if (ByteText.equalsText(setting.getValue(), "on"))
      {
        recorder = new ByteRecorder();
      }
      else
      {
        recorder = null;
      }
    }    
    else if(setting.is("UseCustomAWTEventQueue"))
    {
      if (setting.isQuery())
      {
        return isUseCustomAwtQueue()+"";
      }
      setUseCustomAwtQueue(setting.getBoolean());
    }    
    else if (setting.is("ThreadCulture"))
    {
      if (setting.isQuery())
      {
        return getCulture();
      }
      setCulture(setting.getString());
    }
    else if (setting.is("ThreadUICulture"))
    {
      if (setting.isQuery())
      {
        return getUICulture();
      }
      setUICulture(setting.getString());
    }
    else if (setting.is("UseDaemonThreads"))
    {
      if (setting.isQuery())
      {
        return daemonThreads +"";
      }
      daemonThreads = setting.getBoolean();
    }
    else
    {
      return super.applySetting(setting);
    }
    return "";
  }
  
  
  /**
   * Sets the absoluteTimeout attribute of the SessionTracer object
   * 
   * @param v  The new absoluteTimeout value
   */
  public void setAbsoluteTimeout(boolean v)
  {
    absoluteTimeout = v;
  }
  
  
  /**
   * Is Absolute Timeout
   * 
   * @return   The result of the operation
   */
  public boolean isAbsoluteTimeout()
  {
    return absoluteTimeout;
  }
  
  
  /**
   * Sets the Record File
   * 
   * @param fileName  The File
   */
  public void setRecordFile(String fileName)
  {
    recordFile = fileName;
  }
  
  
  /**
   * Gets the record File
   * 
   * @return  The Record File value
   */
  public String getRecordFile()
  {
    return recordFile;
  }
  
  
  /**
   * Sets the Timeout Count
   * 
   * @param newCount  The new Timeout Count
   */
  public void setTimeoutCount(int newCount)
  {
    synchronized (monitor)
    {
      // Waiters are woken under the lock so they see the new count.
      timeoutCount = newCount;
      ThreadUtil.wake(monitor);
    }
  }
  
  
  /**
   * Gets the Timeout Count
   * 
   * @return   The Count value
   */
  public int getTimeoutCount()
  {
    return timeoutCount;
  }
  
  
  /**
   * Sets the Delay
   * 
   * @param newDelay  The new Delay
   */
  public void setDelay(int newDelay)
  {
    delay = newDelay;
    updateLastActivity();
  }
  
  
  /**
   * Gets the Delay
   * 
   * @return   The Delay value
   */
  public int getDelay()
  {
    return delay;
  }
  
  
  /**
   *  Is Use Custom Awt EventQueue
   * 
   * @return   The result of the operation
   */
  public boolean isUseCustomAwtQueue()
  {
    return useCustomAwtQueue;
  }
  
  
  /**
   * Sets Use Custom Awt EventQueue
   * 
   * @param b  The value to use
   */
  public void setUseCustomAwtQueue(boolean b)
  {
    this.useCustomAwtQueue = b;
  } 
  
  
  /**
   * Resets the State
   */
  void resetState()
  {
    synchronized (monitor)
    {
      if (synchronizeEvents)
      {
        // With synchronized events, the caller's thread becomes the session thread before the
        // operation starts.
        attachMasterThread();
      }
      updateStartTime();
      pendingError = null;
    }
  }
  
  
  /**
   * Updates the start time
   */
  void updateStartTime()
  {
    updateLastActivity();
    // A zero count means no timeout, which is marked by a zero start time.
    timeoutStart = (timeoutCount == 0 ? 0L : System.currentTimeMillis());
  }
  
  
  /**
   * Updates the last activity
   */
  void updateLastActivity()
  {
    // A zero delay likewise disables activity tracking.
    lastActivityTime = (delay == 0 ? 0L : System.currentTimeMillis());
  }
  
  
  /**
   * Interrupts the current operation
   * 
   * @exception NumericCodeException  On error
   */
  public void interrupt() throws NumericCodeException
  {
    signalInterrupt();
  }
    
  
  /**
   * Raises the interrupt error and wakes waiting threads
   */
  void signalInterrupt()
  {
    synchronized (monitor)
    {
      // Raises error 301 and wakes waiters so a blocked wait notices it.
      raise(new NumericCodeException(301, "Interrupted."));
      ThreadUtil.wake(monitor);
    }
  }
   
  
  /**
   * Interrupts the current operation when requested and not finished
   * 
   * @param enabled  Whether to interrupt
   */
  @Override
  public void requestInterrupt(boolean enabled)
  {
    if (enabled)
    {
      // Ignored once the operation has finished.
      if (!finished)
      {
        signalInterrupt();
      }
    }
  }
  
  
  /**
   * Sets the GUI Available
   * 
   * @param available             The GUI Available
   * @exception NumericCodeException    On error
   */
  @Override
  public void setGuiAvailable(boolean available) throws NumericCodeException
  {
    synchronized (monitor)
    {
      guiAvailable = (available);
    }
  }
  
  
  /**
   * Is GUI Available
   * 
   * @return   The result of the operation
   */
  @Override
  public boolean isGuiAvailable()
  {
    return guiAvailable;
  }
  
  
  /**
   * Marks activity, restarting a relative timeout
   * 
   * @param v  Not used
   */
  public void touch(int v)
  {
    updateLastActivity();
    // A relative timeout restarts on each activity. An absolute timeout, or no timeout, is left
    // alone.
    if ((!absoluteTimeout) && (timeoutStart != 0L))
    {
      updateStartTime();
    }
  }
  
  
  /**
   * Waits for a short time
   * 
   * @exception NumericCodeException  On timeout or interrupt
   */
  public void waitBriefly() throws NumericCodeException
  {
    // waitMillis caps each wait at 20 ms, so this returns after at most 20 ms.
    waitMillis(50);
  }
  
  
  /**
   * Waits for the remaining timeout
   * 
   * @exception NumericCodeException  On timeout or interrupt
   */
  void waitRemaining() throws NumericCodeException
  {
    // With no timeout this waits one 100 ms slice. Otherwise it waits the time left, for example
    // start + 30 × 1000 − now, and a negative remainder raises the timeout error.
    int remaining = (timeoutStart == 0L ? 100 :
      (int)(timeoutStart + (timeoutCount * timeoutUnit) - System.currentTimeMillis()));
    waitMillis(remaining);
  }

  
  /**
   * Waits for at most the given time
   * 
   * @param waitTimeAllowed          The time in milliseconds
   * @exception NumericCodeException       On timeout or interrupt
   */
  void waitMillis(int waitTimeAllowed) throws NumericCodeException
  {
    synchronized (monitor)
    {
      // A negative allowance means the deadline has passed, which is error 201.
      if(waitTimeAllowed < 0)
      {
    	throw new NumericCodeException(201, "Timeout.");   
      }
      // State is checked both before and after the wait so an interrupt or error raised meanwhile
      // surfaces here.
      checkState();
      if (guiAvailable)
      {
        GuiEventPump.pump(this);
      }
      
      // wait in slices of at most 20 ms
      if (waitTimeAllowed > 0)
      {
        // Each call waits at most 20 ms, so callers loop to wait longer.
        ThreadUtil.waitOn(monitor, (waitTimeAllowed > 20 ? 20 : waitTimeAllowed));
      }

      checkState();     
    }
  }
  
  
  /**
   * Opens the Record File
   */
  void openRecordFile()
  {
    // Any open stream is closed first, so reopening never leaves the previous one open.
    closeRecordFile();
    if (recordFile.length() > 0)
    {
      try
      {
        // Opened in append mode, so earlier recordings are kept. Failure raises error 303.
        recordStream = new FileOutputStream(recordFile, true);   
      }
      catch (IOException e)
      {
        throw new NumericCodeException(303, "Error opening file to record.");
      }
    }
    if (recorder != null)
    {
      recorder.reset();
    }    
  }
  
  
  /**
   * Closes the Record File
   */
  void closeRecordFile()
  {
    if (recordStream != null)
    {
      try
      {
        recordStream.close();
      }
      catch (IOException e)
      {        
      }
      finally
      {
        // Cleared even when close fails, so the next open starts fresh.
        recordStream = null;
      }
    }
  }
  
  
  /**
   * Writes bytes to the record file and the recorder
   * 
   * @param b  The bytes
   */
  void recordBytes(byte[] b)
  {
    // Bytes go to the file and to the in-memory recorder, each when active. A write failure raises
    // error 304.
    if (recordStream != null)
    {
      try
      {
        recordStream.write(b);
      }
      catch (IOException e)
      {
        throw new NumericCodeException(304, "Error writing recorded data to file.");
      }
    }
    if (recorder != null)
    {
      recorder.append(b);
    }
  }
  
    
  void logStep(int kind, byte[] b)
  {
    logStepRange(kind, b, 0, b.length);
  }
  
  
  void logStepRange(int kind, byte[] b, int pos, int len)
  {
    logStepFull(kind, b, pos, len, "");
  }
  
  
  /**
   * Records an expect or send step of an expect script
   * 
   * @param kind  The step kind
   * @param b     The data
   * @param pos   The data offset
   * @param len   The data length
   * @param tag   Text appended to the data
   */
  void logStepFull(int kind, byte[] b, int pos, int len, String tag)
  {
    if (recordStream != null || recorder != null)
    {
      // Nothing is recorded when both the data and the tag are empty.
      if (len > 0 || tag.length() > 0)
      {
        switch (kind)
        {
          case CLIENT_KIND:
            recordBytes(ByteText.toBytes("\r\nexpect -exact \""));
            recordEscaped(ByteText.slice(b, pos, len));
            recordEscaped(ByteText.encode(tag));
            recordBytes(ByteText.toBytes("\"\r\n"));
            break;
          case SERVER_KIND:
            recordBytes(ByteText.toBytes("\r\nsend -nonewline \""));
            recordEscaped(ByteText.slice(b, pos, len));
            recordEscaped(ByteText.encode(tag));
            recordBytes(ByteText.toBytes("\"\r\n"));
            break;
          case INFO_KIND:
          default:
            break;
        }
      }
    }
  }
  
  
  /**
   * Records bytes, writing unprintable ones as octal escapes and
   * escaping the script's special characters
   * 
   * @param b  The bytes
   */
  void recordEscaped(byte[] b)
  {
  byte[] b1 = new byte[1];
  char c;
    for (int i = 0; i < b.length; i++)
    {
      c = (char)b[i];
      // Newlines and printable characters up to 'z' are written as is, with the script's special
      // characters escaped by a backslash. Every other byte, including negative ones, becomes a
      // three-digit octal escape.
      if (c == '\n' || c == '\r' || (c >= ' ' && c <= 'z'))
      {
        if (c == '\\' || c == '$' || c == '"' || c == '{' ||
          c == '}' || c == '[' || c == ']')
        {
          recordBytes(ByteText.toBytes("\\"));
        }
        b1[0] = b[i];
        recordBytes(b1);
      }
      else
      {
      byte x = b[i];
        // The octal digits come from the low 8 bits: tab 0x09 gives \011, and byte -1 gives \377.
        recordBytes(ByteText.toBytes("\\" + ((x >> 6) & 0x03) + ((x >> 3) & 0x07) +
          (x & 0x07)));
      }
    }
  }
}
