package cdata.sql;

import java.util.EnumSet;

/** A set of NormalizationOptions, built from their names (case-insensitive; unknown names are skipped). */
public class NormalizationOption {
    public static final String[] DEFAULT_NORMALIZATIONS = {"Criteria", "Distinct", "DummyTable", "FixUniqueAlias", "MinimizeIsnullKeyColumn", "ReplaceOrLogicalOperatorWithInClause"};

    private final EnumSet<NormalizationOptions> options;

    public NormalizationOption(EnumSet<NormalizationOptions> options) {
        this.options = options.clone();
    }

    public static NormalizationOption buildNormalizationOption(String[] names) {
        EnumSet<NormalizationOptions> set = EnumSet.noneOf(NormalizationOptions.class);
        if (names != null) {
            for (String n : names) {
                for (NormalizationOptions o : NormalizationOptions.values()) {
                    if (n != null && o.name().equalsIgnoreCase(n.trim())) set.add(o);
                }
            }
        }
        return new NormalizationOption(set);
    }

    /**
     * Object-name resolution needs the metadata of a statement; the option set alone has none to
     * rename, so it reports no change.
     */
    public boolean normalizeResolveObjectNames() {
        return false;
    }

    public boolean has(NormalizationOptions option) {
        return options.contains(option);
    }

    public EnumSet<NormalizationOptions> getOptions() {
        return options.clone();
    }
}
