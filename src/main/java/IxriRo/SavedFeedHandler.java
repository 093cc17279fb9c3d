package IxriRo;

import java.util.Vector;

/**
 * Loads a saved feed from session memory or from a disk cache file, and emits its rows into the
 * session.
 */
public class SavedFeedHandler implements FeedLoader
{
  private String feedName = "";
  private String urlPrefix = "";

  private String fullUrl;
  
  /**
   * Constructor for the Saved Feed Handler
   * 
   * @param urlPrefix  The Url Prefix
   */
  public SavedFeedHandler(String urlPrefix)
  {
    this.urlPrefix = urlPrefix;
  }
  
  
  /**
   * Sets the Feed Name
   * 
   * @param feedName  The feed Name
   */
  @Override
  public void setFeedName(String feedName)
  {
    this.feedName = feedName;
  }
  
   
  /**
   * Loads the Feed
   * 
   * @param session               The Session  
   * @param reportAllErrors       Report all errors
   * @exception CodedException    When the URL or the feed is not valid
   */
  @Override
  public void loadFeed(SessionState session, boolean reportAllErrors) throws CodedException
  {
    fullUrl = urlPrefix + feedName;
    
    Vector v = null;
    String filterString = null;
    String filterFields[] = null;
    int filterOps[] = null;

    // Memory feeds are looked up by the full URL in the session's saved feeds.
    if(fullUrl.indexOf("rsbcache://local/mem/") != -1)
    {
      v = (Vector)session.savedFeeds.get(fullUrl);
    }
    else if(fullUrl.indexOf("rsbcache://local/disk/") != -1)
    {
      String fileName = fullUrl.substring("rsbcache://local/disk/".length());
      int cacheMode = FeedCache.MODE_FILE;

      // Resolved against the path at the top of the session's path stack.
      FeedCache fc = new FeedCache((String)session.pathStack.peek(), ResourceUtils.toPath(fileName));
      
      fc.cacheFile = ResourceUtils.toPath(fileName);
      fc.cacheMode = cacheMode;
      fc.mode = FeedCache.MODE_READ;
      fc.loadFeed(session);
      v = fc.getEntries();
    }
    else 
    {
      throw new CodedException("rsb:saved_feed", "The URL specified '" + fullUrl + "', is not a valid Examplesoft saved feed URL.");
    }
    
    // A missing feed is an error. An empty feed emits no rows and leaves the current row as it is.
    if(v != null)
    {
      if(v.size() > 0)
      {
        RowEntry currRow = session.currentRow();
        RowEntry mergeRow = session.newRow();

        // The first row fills the current row. Each later row is emitted through one reused row,
        // cleared first so no attributes carry over.
        currRow.copyFrom((RowEntry)v.get(0), true);
        for(int i = 1; i < v.size(); i++)
        {
          RowEntry newRow = (RowEntry)v.get(i);
          mergeRow.removeAttributes("*");
          mergeRow.copyFrom(newRow, true);
          session.emitRow(mergeRow);
        }
      }
    }
    else
    {
      throw new CodedException("rsb:saved_feed", "The feed '" + fullUrl + "' is not one of the saved feeds.");
    }
  }

  
  /**
   * Gets the Info
   * 
   * @param session            The session state
   * @return                   Never returns
   * @exception CodedException  Always thrown, info is not available
   */
  @Override
  public ScriptDefinition getInfo(SessionState session) throws CodedException
  {
    throw new CodedException("info_not_available", "Info is not available for cached calls.");
  }
}
