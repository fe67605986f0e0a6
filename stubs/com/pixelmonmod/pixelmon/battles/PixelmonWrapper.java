// Stand-in for Pixelmon's PixelmonWrapper: a Pokemon in battle; its name is the nickname, else the species' name.
package com.pixelmonmod.pixelmon.battles;

public record PixelmonWrapper(Species species, String nickname, String form) {
    public Species getSpecies() {
        return species;
    }

    public String getPokemonName() {
        return nickname == null ? species.getName() : nickname;
    }

    public String getFormName() {
        return form == null ? "" : form;
    }
}
