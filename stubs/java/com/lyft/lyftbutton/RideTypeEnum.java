// Stand-in for the Lyft SDK's RideTypeEnum: Lyft's ride types by key, with the fares the stand-in LyftPublicApi
// prices with (cents: base, per mile, per minute). ALL asks for every type.
package com.lyft.lyftbutton;

public enum RideTypeEnum {
    LINE("lyft_line", "Lyft Shared", 150, 80, 15),
    CLASSIC("lyft", "Lyft", 200, 115, 22),
    PLUS("lyft_plus", "Lyft XL", 300, 190, 35),
    LUX("lyft_lux", "Lux", 500, 325, 55),
    ALL("all", "All", 0, 0, 0);

    public final String key, displayName;
    public final int baseCents, centsPerMile, centsPerMinute;

    RideTypeEnum(String key, String displayName, int baseCents, int centsPerMile, int centsPerMinute) {
        this.key = key;
        this.displayName = displayName;
        this.baseCents = baseCents;
        this.centsPerMile = centsPerMile;
        this.centsPerMinute = centsPerMinute;
    }

    @Override
    public String toString() {
        return key;
    }
}
