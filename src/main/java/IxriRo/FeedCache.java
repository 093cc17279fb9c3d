/*
 * Loads an external feed and keeps its items in memory, optionally backed by a cache file.
 * populate pushes this object as the context's handler around a load, so handleItem copies each
 * reported item into entries, and then puts the header item at index 0. mode chooses how the cache
 * is used. The options are a live load that rewrites the cache, a cache-only read, a live load
 * that falls back to the cache when nothing arrives, and a merge that keeps only items absent from
 * the cache and records keys for them there. The cache is read only when cacheMode is MODE_FILE.
 */
package IxriRo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

/**
 * Utility class to help process or cache external feeds
 */
public class FeedCache implements FeedHandler {
    /** Cache mode without a cache file */
    public static int MODE_NONE = 0;
    /** Mode for caching to a file */
    public static int MODE_FILE = 1;
    /** Mode for loading the feed and writing the cache */
    public static int MODE_WRITE = 1;
    /** Mode for reading cached data */
    public static int MODE_READ = 2;
    /** Mode for loading the feed, falling back to the cache when it has no items */
    public static int MODE_WRITE_THROUGH = 3;
    /** Mode for merging new feed items with the cached ones */
    public static int MODE_MERGE = 0;

    /**
     * Holds the current items with the feed header at index 0 once populate finishes; it is
     * replaced wholesale during a merge.
     */
    private Vector entries = new Vector();
    /**
     * During a merge, holds the freshly loaded items while entries is reused to read the cache.
     */
    private Vector previousEntries;
    private FeedLoader loader = null;
    private String basePath = "";
    /**
     * Set from the cache file's modification time, as a GMT string, whenever the cache file is
     * read.
     */
    public String lastModified = null;
    public String cacheFile = null;
    /**
     * populate compares this against MODE_MERGE, MODE_WRITE, MODE_READ and MODE_WRITE_THROUGH; the
     * default is a plain live load.
     */
    public int mode = MODE_WRITE;
    public int cacheMode = MODE_NONE;
    public FeedItem header = null;
    /**
     * When set, items without guids on both sides can still match by link, and link values are
     * kept in merge stubs.
     */
    public boolean matchByLink = false;
    public int maxItems = 0;
    /**
     * When false, the loader sees an empty parameter item instead of the caller's parameters, and
     * the cache path is checked without a query string.
     */
    public boolean includeQuery = false;

    /**
     * Creates a new FeedCache object
     */
    public FeedCache(String feedUrl, String basePath) throws CodedException {
        this.previousEntries = new Vector();
        this.basePath = basePath;
        this.loader = FeedUtils.createLoader(feedUrl, basePath);
    }

    public FeedCache(ExecutionContext ctx, String feedUrl, String basePath) throws CodedException {
        this.previousEntries = new Vector();
        this.basePath = basePath;
        this.loader = FeedUtils.createContextLoader(ctx, feedUrl, basePath);
    }

    public FeedCache(ExecutionContext ctx, String feedUrl, FeedSource feedSource) throws CodedException {
        this.previousEntries = new Vector();
        // basePath keeps its empty default here, so cache reads check an empty path.
        this.loader = new ObjectFeedLoader(feedSource);
    }

    /**
     * Guids decide whenever both items have one, even if their links match. Links are compared
     * only when useLink is set and both items have a link, so two items with the same link and no
     * guids never match without useLink.
     */
    private boolean sameItem(FeedItem item1, FeedItem item2, boolean useLink) {
        String guid1 = item1.getAttribute("rss:guid", false);
        String guid2 = item2.getAttribute("rss:guid", false);
        String link1 = item1.getAttribute("rss:link", false);
        String link2 = item2.getAttribute("rss:link", false);

        if (guid1 != null && guid2 != null) return guid1.equals(guid2);
        else if (link1 != null && link2 != null && useLink) return link1.equals(link2);

        return false;
    }

    @Override
    public void handleItem(ExecutionContext context, FeedItem item) throws CodedException {
        // Stores a copy rather than the item the loader passed in.
        FeedItem cached = FeedItem.copy(item, false);
        entries.addElement(cached);
    }

    public Vector getEntries() {
        return entries;
    }

    public void loadFeed(ExecutionContext ctx) throws CodedException {
        populate(ctx, new FeedItem());
    }

    public void populate(ExecutionContext ctx, FeedItem item) throws CodedException {
        Vector cachedEntries = null;
        // Merge, write and write-through all start with a live load.
        if (mode == MODE_MERGE || mode == MODE_WRITE || mode == MODE_WRITE_THROUGH) {
            ctx.pushInput(new FeedItem());
            ctx.pushOutput(item);

            try {
                if (!includeQuery) {
                    ctx.pushParameters(new FeedItem());
                }
                ctx.pushHandler(this);
                loader.load(ctx, false);

                // The item pushed as output becomes the header at index 0. In write-through with
                // nothing loaded, the cache is read instead, and it supplies its own header.
                if (mode != MODE_WRITE_THROUGH || entries.size() > 0)
                    entries.insertElementAt(item, 0);
                else
                    loadFromCache(ctx);
            } finally {
                // The pops run even if loading fails, and the parameter pop mirrors the
                // conditional push.
                ctx.popInput();
                ctx.popOutput();
                ctx.popHandler();
                if (!includeQuery) {
                    ctx.popParameters();
                }
            }
        } else if (mode == MODE_READ) {
            loadFromCache(ctx);
        }

        // entries is swapped out so that loadFromCache fills a fresh vector; that vector becomes
        // cachedEntries, and the output restarts with only the new header.
        if (mode == MODE_MERGE) {
            previousEntries = entries;
            entries = new Vector();
            loadFromCache(ctx);
            cachedEntries = entries;
            entries = new Vector();
            entries.insertElementAt(previousEntries.elementAt(0), 0);

            FeedItem treatAs = new FeedItem();
            treatAs.setAttribute("rss:treatas", "");

            if (cachedEntries.size() > 0) {
                cachedEntries.remove(0);
            }

            // The cached header is dropped and replaced by an item with an empty rss:treatas
            // attribute, which becomes the header of the rewritten cache.
            cachedEntries.insertElementAt(treatAs, 0);

            // Each new item is first sought in the cache from its own position r forward, then
            // backward from r-1 to index 1, so an unchanged feed matches on its first comparison.
            // For example, new item 3 is compared with cached items 3, 4 and so on, then 2 and 1.
            for (int r = 1; r < previousEntries.size(); r++) {
                FeedItem newItem = (FeedItem)previousEntries.elementAt(r);
                boolean found = false;

                for (int i = r; i < cachedEntries.size(); i++) {
                    FeedItem cachedItem = (FeedItem)cachedEntries.elementAt(i);

                    if (sameItem(newItem, cachedItem, matchByLink)) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    for (int i = Math.min(r - 1, cachedEntries.size() - 1); i >= 1; i--) {
                        FeedItem cachedItem = (FeedItem)cachedEntries.elementAt(i);
                        if (sameItem(newItem, cachedItem, matchByLink)) {
                            found = true;
                            break;
                        }
                    }
                }

                // Only unmatched items stay in entries, and the cache gains a stub holding just
                // the guid, plus the link when matchByLink is set.
                if (!found) {
                    entries.add(newItem);

                    FeedItem stub = new FeedItem();
                    boolean hasKey = false;
                    if (newItem.getValue("rss:guid") != null) {
                        stub.putValue("rss:guid", newItem.getValue("rss:guid"));
                        hasKey = true;
                    }
                    if (newItem.getValue("rss:link") != null && matchByLink) {
                        stub.putValue("rss:link", newItem.getValue("rss:link"));
                        hasKey = true;
                    }
                    // An item with neither key to record adds no stub.
                    if (hasKey) cachedEntries.add(stub);
                }
            }
        }

        // Write modes save the full entries list; merge saves the cache list with the new stubs
        // appended; read mode writes nothing.
        if (cacheFile != null) {
            if (mode == MODE_WRITE || mode == MODE_WRITE_THROUGH) {
                writeCacheFile(ctx, entries, cacheFile);
            } else if (mode == MODE_MERGE) {
                writeCacheFile(ctx, cachedEntries, cacheFile);
            }
        }
    }

    /**
     * Appends the parameters' query string after a question mark, so base feeds/a with query x=1
     * gives feeds/a?x=1; an empty query leaves the path unchanged.
     */
    private String appendQuery(String basePath, FeedItem config) {
        String path = basePath;
        String query = "";
        query = FeedUtils.buildQueryString(config);
        if (!query.equals("")) path += "?" + query;
        return path;
    }

    public FeedItem getEntry(int index) {
        try {
            // An index out of range yields null rather than an exception.
            return (FeedItem)entries.elementAt(index);
        } catch (Exception e) {
            return null;
        }
    }

    public int getEntryCount() {
        return entries.size();
    }

    private void loadFromCache(ExecutionContext ctx) throws CodedException {
        if (includeQuery) {
            FeedUtils.checkPath(appendQuery(basePath, ctx.getParameters()));
        } else {
            FeedUtils.checkPath(basePath);
        }

        // Nothing is read unless cacheMode is MODE_FILE. In that mode a null file name throws,
        // while an empty name or a missing file loads nothing.
        if (cacheMode == MODE_FILE) {
            if (cacheFile == null) {
                throw new CodedException("rsb:cache", "A file name should be specified to use feed caching.");
            }

            File f = new File(cacheFile);
            if (cacheFile.length() > 0) {
                if (f.exists()) {
                    lastModified = (new Date(f.lastModified())).toGMTString();

                    try {
                        // The current output is pushed as input and a fresh item as output, so the
                        // cached header is captured separately. That header is put at index 0
                        // after the cached items arrive through handleItem.
                        FeedItem oldHeader = ctx.getOutput();
                        FeedItem feedHeader = new FeedItem();
                        ctx.pushOutput(feedHeader);
                        ctx.pushInput(oldHeader);
                        ctx.pushHandler(this);

                        String fname = cacheFile;
                        if (fname.indexOf("://") == -1) fname = "file://" + fname;

                        (new FileFeedLoader(fname)).load(ctx, false);
                        entries.add(0, feedHeader);
                    } finally {
                        ctx.popHandler();
                        ctx.popOutput();
                        ctx.popInput();
                    }
                }
            }
        }
    }

    /**
     * Convenience method for creating a cached feed file
     */
    public static void writeCacheFile(ExecutionContext ctx, Vector entries, String fileName) throws CodedException {
        // Null or empty lists are ignored, so an empty item list never replaces the cache file; a
        // null file name is rejected only after those checks.
        if (entries == null) return;
        else if (entries.size() == 0) return;
        else if (fileName == null)
            throw new CodedException("rsb:cache","A file name should be specified to use feed caching.");

        FeedItem feedHeader = (FeedItem)entries.elementAt(0);
        String cachedDate = (new Date()).toGMTString();
        OutputStream os = null;
        CacheWriter writer = null;

        try {
            // Element 0 is the header and is stamped with the current time as rsb:cached_date,
            // which changes the caller's item; elements from index 1 on are written as items.
            feedHeader.setAttribute("rsb:cached_date", "" + cachedDate);

            os = new FileOutputStream(fileName);
            writer = new CacheWriter();
            writer.header = feedHeader;
            writer.stream = os;

            for (int r = 1; r < entries.size(); r++) {
                FeedItem item = (FeedItem)entries.elementAt(r);
                writer.handleItem(null, item);
            }
        } catch (IOException e) {
            // I/O failures become a CodedException, but a CodedException raised while writing goes
            // to the writer's error handler instead of the caller.
            throw new CodedException("rsb:cache", "Failed to cache the feed due to the following error. " + ErrorTextUtil.getMessage(e));
        } catch (CodedException ce) {
            if (writer != null) writer.handleError(null, ce);
        } finally {
            // finish runs whenever a writer was created, and the stream is then closed with any
            // close error ignored.
            if (writer != null) writer.finish(null);
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {}
            }
        }
    }
}
