package cdata.sql;

/**
 * How SqlBuilder writes SQL text: the identifier quote pattern (a format with one %s) and whether
 * bound parameter values are written in place of their markers.
 */
public class RebuildOptions implements Cloneable {
    public static final RebuildOptions DEFAULT = new RebuildOptions("[%s]");
    public static final RebuildOptions SQLite = new RebuildOptions("\"%s\"");

    private String identifierQuotePattern;
    private boolean resolveParameterValues;

    public RebuildOptions() {
        this("[%s]");
    }

    public RebuildOptions(String identifierQuotePattern) {
        this.identifierQuotePattern = identifierQuotePattern;
    }

    public String getIdentifierQuotePattern() {
        return identifierQuotePattern;
    }

    public void setIdentifierQuotePattern(String pattern) {
        this.identifierQuotePattern = pattern;
    }

    public boolean getResolveParameterValues() {
        return resolveParameterValues;
    }

    public void setResolveParameterValues(boolean resolve) {
        this.resolveParameterValues = resolve;
    }

    @Override
    public RebuildOptions clone() {
        RebuildOptions o = new RebuildOptions(identifierQuotePattern);
        o.resolveParameterValues = resolveParameterValues;
        return o;
    }
}
