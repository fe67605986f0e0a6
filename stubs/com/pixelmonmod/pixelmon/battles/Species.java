// Stand-in for Pixelmon's Species: a Pokemon species with its legendary and mythical flags.
package com.pixelmonmod.pixelmon.battles;

public record Species(String name, boolean legendary, boolean mythical) {
    public String getName() {
        return name;
    }

    /** The name without spaces and symbols, as "GreatTusk" for "Great Tusk". */
    public String getStrippedName() {
        return name.replaceAll("[^A-Za-z0-9]", "");
    }

    public boolean isLegendary() {
        return legendary;
    }

    public boolean isMythical() {
        return mythical;
    }
}
