package IxriRo;

import java.util.Hashtable;
import java.util.TimeZone;

class TimeZoneCache
{
	private Hashtable<Integer, TimeZone> cache;
	
	public TimeZoneCache()
	{
		cache = new Hashtable<>();
	}

    /**
     * Returns a time zone instance matching the specified time zone offset.
     * 
     * @param timezone
     *            The time zone offset in hours.
     */
	public TimeZone getTimeZone(Integer timezone)
    {
    	// Hashtable rejects null keys, so a null offset throws NullPointerException.
    	TimeZone cachedTimeZone = cache.get(timezone);
		if (cachedTimeZone != null)
			return cachedTimeZone;

		// Checked again under the lock so concurrent callers create and store only one instance
		// per offset.
		synchronized (cache)
		{
			cachedTimeZone = cache.get(timezone);
			if (cachedTimeZone != null)
				return cachedTimeZone;

	        int offset = timezone.intValue();
	        StringBuilder id = new StringBuilder(8);
	        id.append("GMT");
	        // Builds ids such as "GMT+5", "GMT-3" and, for zero, "GMT+0".
	        if (offset >= 0)
	            id.append("+");
	        id.append(offset);

			cachedTimeZone = TimeZone.getTimeZone(id.toString());
			cache.put(timezone, cachedTimeZone);
		}
		
		return cachedTimeZone;
    }
}
