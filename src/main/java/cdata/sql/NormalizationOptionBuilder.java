package cdata.sql;

import java.util.EnumSet;

public class NormalizationOptionBuilder {
    private final EnumSet<NormalizationOptions> options = EnumSet.noneOf(NormalizationOptions.class);

    public NormalizationOptionBuilder config(NormalizationOptions option, boolean on) {
        if (on) options.add(option);
        else options.remove(option);
        return this;
    }

    public NormalizationOption build() {
        return new NormalizationOption(options);
    }
}
