/*
 * Holds one cookie's name, value and attributes, built directly or by parse. parse takes the first
 * name/value pair from CookieParser.parseAll as the cookie itself and searches all parsed pairs
 * for expires, domain, path and the secure flag. Equality and hashing use name, domain and path,
 * so cookies that differ only in value or expiry compare equal. Comparing with a String matches
 * the name alone.
 */
package IxriRo;

import java.util.Vector;

public class Cookie extends AbstractSpec
{
	private String name;
    private String value;
    private String expires;
    private String domain;
    private String path;
    private boolean secure;
    private boolean discard;

    /**
     * Returns null when the text yields no pairs. Parsed cookies get discard false, while the
     * convenience constructors set it true.
     */
    public static Cookie parse(String text)
    {
        Vector parsers = CookieParser.parseAll(text);

        if (parsers.size() > 0)
        {
            CookieParser cp        = (CookieParser)parsers.elementAt(0);
            String       name      = cp.getName();
            String       value     = cp.getValue();
            String       expires   = CookieParser.findValue(parsers, "expires");
            String       domain    = CookieParser.findValue(parsers, "domain");
            String       path      = CookieParser.findValue(parsers, "path");
            boolean      secure    = CookieParser.hasAttribute(parsers, "secure");
            Cookie       cookie    = new Cookie(name, value, expires, domain, path, secure, false);

            return cookie;
        }

        return null;
    }
    
    /**
     * Empty strings rather than null keep equals from dereferencing a null name, domain or path on
     * this side of the comparison.
     */
    public Cookie()
    {
        this("", "", "", "", "", false, true);
    }
    
    public Cookie(String name, String value)
    {
    	this(name, value, "", "", "", false, true);
    }

    public Cookie(String name, String value, String expires, String domain, String path, boolean secure, boolean discard)
    {
        this.name     = name;
        this.value    = value;
        this.expires  = expires;
        this.domain   = domain;
        this.path     = path;
        this.secure   = secure;
        this.discard  = discard;
    }

    public String getName()
    {
        return this.name;
    }

    public String getValue()
    {
        return this.value;
    }

    public String getExpires()
    {
        return this.expires;
    }

    public String getDomain()
    {
        return this.domain;
    }

    public String getPath()
    {
        return this.path;
    }

    public boolean isSecure()
    {
        return this.secure;
    }
    
    public void setName(String name)
    {
    	this.name = name;
    }
    
    public void setValue(String value)
    {
    	this.value = value;
    }

    public boolean isDiscard()
    {
        return this.discard;
    }

    @Override
    public boolean equals(Object obj)
    {
        // A String argument is compared against the name only, ignoring domain and path.
        if (obj instanceof String)
        {
            return this.name.equals((String)obj);
        }
        else if (obj instanceof Cookie)
        {
            Cookie cookie = (Cookie)obj;
            return this.name.equals(cookie.name) && this.domain.equals(cookie.domain) && this.path.equals(cookie.path);
        }

        return super.equals(obj);
    }

	@Override
	public int hashCode() {
		// Null-tolerant hash over the same three fields that equals compares for Cookie arguments,
		// combined with the usual 31 multiplier.
		int h = (this.name == null) ? 0 : this.name.hashCode();
		h = 31 * h + ((this.domain == null) ? 0 : this.domain.hashCode());
		return 31 * h + ((this.path == null) ? 0 : this.path.hashCode());
	}

    @Override
    public String toString()
    {
        return this.name + "=" + this.value;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
	
		
}
