/*
 * Finds the Pixelmon battle a server player is in and picks battle music from the opposing
 * Pokemon, reaching Pixelmon only through reflection once its battle registry class has loaded.
 * probe first runs the one-time detection in ensureAvailable, then fetches the battle and the
 * player's participant, and hands both to findBestConfiguredActiveOpponent. That method gathers
 * opponent Pokemon and keeps the highest-priority result of configuredMusicForPokemon, which tries
 * configured entries, then Arceus, then automatic legendary or mythical music. The reflective
 * helpers look up methods by name and by the argument's runtime type, and they unwrap exceptions
 * thrown inside the target. The only shared state is the detection flags and the loaded registry
 * class.
 */
package com.example.regionmusic;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import com.example.regionmusic.RegionMusicConfig.BattleMusicDefinition;
import net.minecraft.server.level.ServerPlayer;

/**
 * Optional Pixelmon integration that is safe when Pixelmon is absent.
 * <p>
 * This class only touches Pixelmon classes after it proves that the optional class is
 * present.  All Pixelmon calls are then made reflectively.
 */
public final class PixelmonBattleMusicIntegration {
    /**
     * Loaded by name in ensureAvailable, so nothing here links against Pixelmon at compile time.
     */
    private static final String BATTLE_REGISTRY_CLASS = "com.pixelmonmod.pixelmon.battles.BattleRegistry";

    /**
     * Set to true once, under the class lock, and never reset, so the class lookup runs at most
     * once per loaded copy of this class.
     */
    private static volatile boolean initializationAttempted;
    private static volatile boolean available;
    /**
     * Non-null only after the class lookup succeeded; probe reads it only after ensureAvailable
     * has returned true.
     */
    private static Class<?> battleRegistryClass;

    private PixelmonBattleMusicIntegration() {
    }

    /**
     * Returns NONE for a null player, for missing Pixelmon, for no battle and for any reflective
     * failure. It returns an in-battle probe with null music when the battle has no participant
     * for the player or no track fits.
     */
    public static BattleProbe probe(ServerPlayer player) {
        if (player == null) {
            return BattleProbe.NONE;
        }
        if (!ensureAvailable()) {
            return BattleProbe.NONE;
        }

        try {
            // Matches any public static one-argument getBattle whose parameter type accepts the
            // player's runtime class.
            Object battle = invokeStaticCompatible(battleRegistryClass, "getBattle", player);
            if (battle == null) {
                return BattleProbe.NONE;
            }

            Object participant = invokeCompatible(battle, "getPlayer", player);
            if (participant == null) {
                // Without a participant for this player, report the battle but pick no music.
                return new BattleProbe(battle, null);
            }

            // music may still be null here, which gives inBattle() true with no track.
            BattleMusicDefinition music = findBestConfiguredActiveOpponent(battle, participant);
            return new BattleProbe(battle, music);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // Logged at debug level to keep normal logs quiet.
            RegionMusicMod.LOGGER.debug("Pixelmon battle music probe failed; leaving regional music unchanged.", ex);
            return BattleProbe.NONE;
        }
    }

    /**
     * Keeps the candidate with the highest priorityValue. Because the test is a strict
     * greater-than, a tie keeps the first one seen: priorities 5 then 5 keep the first, and 3 then
     * 100 keep the second.
     */
    private static BattleMusicDefinition findBestConfiguredActiveOpponent(Object battle, Object participant)
            throws ReflectiveOperationException {
        BattleMusicDefinition best = null;
        boolean sawActivePokemon = false;
        boolean resolvedOpponentIdentity = false;
        boolean hasNormalWildOpponent = false;

        // The result may be an Iterable, an array or anything else; toObjects turns it into a list
        // and yields an empty list for other types.
        Object opponentsResult = invokeCompatible(battle, "getOpponents", participant);
        for (Object opponent : toObjects(opponentsResult)) {
            Object wildResult = invokeNoArg(opponent, "isWild");
            // A null or non-Boolean result counts as not wild.
            if (wildResult instanceof Boolean isWild && isWild) {
                hasNormalWildOpponent = true;
            }

            Object activeResult = invokeNoArg(opponent, "getActiveUnfaintedPokemon");
            for (Object pokemon : toObjects(activeResult)) {
                sawActivePokemon = true;
                if (hasResolvablePokemonIdentity(pokemon)) {
                    resolvedOpponentIdentity = true;
                }
                BattleMusicDefinition candidate = configuredMusicForPokemon(pokemon);
                if (candidate != null && (best == null || candidate.priorityValue() > best.priorityValue())) {
                    best = candidate;
                }
            }
        }

        // The whole opponent roster is scanned only when no opponent reported any active unfainted
        // Pokemon, so active Pokemon win whenever any exist.
        if (!sawActivePokemon) {
            Object allOpponents = invokeCompatible(battle, "getOpponentPokemon", participant);
            for (Object pokemon : toObjects(allOpponents)) {
                if (hasResolvablePokemonIdentity(pokemon)) {
                    resolvedOpponentIdentity = true;
                }
                BattleMusicDefinition candidate = configuredMusicForPokemon(pokemon);
                if (candidate != null && (best == null || candidate.priorityValue() > best.priorityValue())) {
                    best = candidate;
                }
            }
        }

        // Generic wild music applies only when no Pokemon produced a candidate, some opponent is
        // wild, and at least one Pokemon had a readable name. A configured "wild" entry is
        // preferred over the built-in default.
        if (best == null && hasNormalWildOpponent && resolvedOpponentIdentity) {
            best = RegionMusicConfig.findBattleMusic("wild").orElseGet(PixelmonBattleMusicIntegration::defaultWildBattleMusic);
        }

        return best;
    }

    /**
     * Checks whether the opponent Pokemon exposes a non-blank species name or Pokemon name.
     * The generic wild battle music is only chosen once such an identity is known.
     */
    private static boolean hasResolvablePokemonIdentity(Object pokemon) {
        if (pokemon == null) {
            return false;
        }

        try {
            // Unlike the optional lookups below, a missing getSpecies throws here, and the catch
            // turns that into false.
            Object species = invokeNoArg(pokemon, "getSpecies");
            if (species != null) {
                Object stripped = tryInvokeNoArg(species, "getStrippedName");
                if (stripped instanceof String strippedName && !strippedName.isBlank()) {
                    return true;
                }
                Object regular = tryInvokeNoArg(species, "getName");
                if (regular instanceof String regularName && !regularName.isBlank()) {
                    return true;
                }
            }

            Object fallback = tryInvokeNoArg(pokemon, "getPokemonName");
            return fallback instanceof String fallbackName && !fallbackName.isBlank();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * A new object is built on each call; its priority of 0 sits below the 100 of automatic
     * legendary music.
     */
    private static BattleMusicDefinition defaultWildBattleMusic() {
        BattleMusicDefinition wild = new BattleMusicDefinition();
        wild.sound = "regionmusic:music/battles/wild";
        wild.loop_start_seconds = 0.0D;
        wild.loop_end_seconds = null;
        wild.volume = 1.0F;
        wild.priority = 0;
        wild.fade_in_seconds = 1.0D;
        wild.fade_out_seconds = 1.5D;
        return wild;
    }

    /**
     * Lookup order is a configured entry for the display name, then one for the species, then
     * Arceus, then automatic legendary or mythical music. Otherwise it returns null. A missing
     * getSpecies throws NoSuchMethodException, which reaches probe and yields NONE.
     */
    private static BattleMusicDefinition configuredMusicForPokemon(Object pokemon) throws ReflectiveOperationException {
        if (pokemon == null) {
            return null;
        }

        // Resolve both the base species and, when available, the displayed name.
        // A configured entry for the display name takes precedence over one for the species.
        String speciesName = null;
        Object species = invokeNoArg(pokemon, "getSpecies");
        if (species != null) {
            Object stripped = tryInvokeNoArg(species, "getStrippedName");
            // getName is consulted only when the stripped name is missing, non-String or blank.
            if (stripped instanceof String strippedName && !strippedName.isBlank()) {
                speciesName = strippedName;
            } else {
                Object regular = tryInvokeNoArg(species, "getName");
                if (regular instanceof String regularName && !regularName.isBlank()) {
                    speciesName = regularName;
                }
            }
        }

        String pokemonDisplayName = null;
        Object fallback = tryInvokeNoArg(pokemon, "getPokemonName");
        if (fallback instanceof String fallbackName && !fallbackName.isBlank()) {
            pokemonDisplayName = fallbackName;
            // When the species gave no name, the display name also serves as the species name, so
            // the species lookup below and the legendary key use it.
            if (speciesName == null) {
                speciesName = fallbackName;
            }
        }

        if (pokemonDisplayName != null) {
            BattleMusicDefinition configuredDisplay = RegionMusicConfig.findBattleMusic(pokemonDisplayName).orElse(null);
            if (configuredDisplay != null) {
                return configuredDisplay;
            }
        }

        BattleMusicDefinition configured = RegionMusicConfig.findBattleMusic(speciesName).orElse(null);
        if (configured != null) {
            return configured;
        }

        // Arceus always gets the automatic legendary music, regardless of its legendary flags.
        String normalizedSpeciesKey = RegionMusicConfig.normalizePokemonKey(speciesName);
        if ("arceus".equals(normalizedSpeciesKey)) {
            return defaultLegendaryBattleMusic("arceus");
        }

        // Automatic legendary/mythical battle music, using the sound
        //   regionmusic:music/battles/<pokemon>
        if (species == null || !isLegendaryOrMythical(species)) {
            return null;
        }

        // The key can be blank, and then defaultLegendaryBattleMusic returns null, so no music is
        // chosen.
        String legendaryKey = automaticLegendaryKey(pokemon, species, speciesName, pokemonDisplayName);
        return defaultLegendaryBattleMusic(legendaryKey);
    }

    /**
     * Builds the key for automatic legendary/mythical battle music.
     * Galarian Articuno/Zapdos/Moltres resolve to galarianarticuno, galarianzapdos and galarianmoltres;
     * every other Pokemon keeps its base species key.
     */
    private static String automaticLegendaryKey(Object pokemon, Object species, String speciesName,
                                                 String pokemonDisplayName)
            throws ReflectiveOperationException {
        // The display name is tried only when the species name normalizes to a blank key.
        String baseKey = RegionMusicConfig.normalizePokemonKey(speciesName);
        if (baseKey.isBlank()) {
            baseKey = RegionMusicConfig.normalizePokemonKey(pokemonDisplayName);
        }
        if (baseKey.isBlank()) {
            return baseKey;
        }

        if ("articuno".equals(baseKey) || "zapdos".equals(baseKey) || "moltres".equals(baseKey)) {
            // Form text comes from several optional accessors; the display name is used only when
            // they produced nothing. Any gathered text whose normalized key contains "galar" turns
            // "zapdos" into "galarianzapdos".
            String formInfo = collectFormInfo(pokemon);
            if (formInfo.isBlank() && pokemonDisplayName != null) {
                formInfo = pokemonDisplayName;
            }
            String normalizedForm = RegionMusicConfig.normalizePokemonKey(formInfo);
            if (normalizedForm.contains("galar")) {
                return "galarian" + baseKey;
            }
        }

        return baseKey;
    }

    /**
     * Joins the form name, the form object and its name, localized name and nested form, then the
     * palette and its names, each followed by a space. Every accessor is optional through
     * tryInvokeNoArg, so the result is empty when none exist.
     */
    private static String collectFormInfo(Object pokemon) throws ReflectiveOperationException {
        StringBuilder sb = new StringBuilder();
        Object formNameObj = tryInvokeNoArg(pokemon, "getFormName");
        if (formNameObj instanceof String formName && !formName.isBlank()) {
            sb.append(formName).append(' ');
        }

        Object form = tryInvokeNoArg(pokemon, "getForm");
        appendObjectText(sb, form);
        if (form != null) {
            appendObjectText(sb, tryInvokeNoArg(form, "getName"));
            appendObjectText(sb, tryInvokeNoArg(form, "getLocalizedName"));
            appendObjectText(sb, tryInvokeNoArg(form, "getForm"));
        }

        Object palette = tryInvokeNoArg(pokemon, "getPalette");
        appendObjectText(sb, palette);
        if (palette != null) {
            appendObjectText(sb, tryInvokeNoArg(palette, "getName"));
            appendObjectText(sb, tryInvokeNoArg(palette, "getLocalizedName"));
        }

        return sb.toString();
    }

    /**
     * Uses String.valueOf, so objects add their toString text; blank text is skipped.
     */
    private static void appendObjectText(StringBuilder sb, Object value) {
        if (value == null) {
            return;
        }
        String text = String.valueOf(value);
        if (!text.isBlank()) {
            sb.append(text).append(' ');
        }
    }

    /**
     * isMythical is asked only when isLegendary did not return true; missing methods and
     * non-Boolean results count as false.
     */
    private static boolean isLegendaryOrMythical(Object species) throws ReflectiveOperationException {
        if (species == null) {
            return false;
        }
        Object legendaryResult = tryInvokeNoArg(species, "isLegendary");
        if (legendaryResult instanceof Boolean legendary && legendary) {
            return true;
        }
        Object mythicalResult = tryInvokeNoArg(species, "isMythical");
        return mythicalResult instanceof Boolean mythical && mythical;
    }

    /**
     * Returns null for a blank key, which callers pass on as no music. Its priority of 100
     * outranks the default wild track's 0, so one legendary opponent beats that default.
     */
    private static BattleMusicDefinition defaultLegendaryBattleMusic(String pokemonName) {
        String key = RegionMusicConfig.normalizePokemonKey(pokemonName);
        if (key.isBlank()) {
            return null;
        }

        BattleMusicDefinition legendary = new BattleMusicDefinition();
        legendary.sound = "regionmusic:music/battles/" + key;
        legendary.loop_start_seconds = 0.0D;
        legendary.loop_end_seconds = null;
        legendary.volume = 1.0F;
        legendary.priority = 100;
        legendary.fade_in_seconds = 1.0D;
        legendary.fade_out_seconds = 1.5D;
        return legendary;
    }

    /**
     * Double-checked: the fast path reads the volatile flag without locking, and the second check
     * inside the lock makes sure only one thread performs the lookup. The false argument loads the
     * class without running its static initializers.
     */
    private static boolean ensureAvailable() {
        if (initializationAttempted) {
            return available;
        }

        synchronized (PixelmonBattleMusicIntegration.class) {
            if (initializationAttempted) {
                return available;
            }
            initializationAttempted = true;
            try {
                battleRegistryClass = Class.forName(
                        BATTLE_REGISTRY_CLASS,
                        false,
                        PixelmonBattleMusicIntegration.class.getClassLoader()
                );
                available = true;
                RegionMusicMod.LOGGER.info("Pixelmon detected. Species-specific battle music integration is active.");
            } catch (ClassNotFoundException ex) {
                available = false;
                RegionMusicMod.LOGGER.info("Pixelmon not detected. Species-specific battle music integration is disabled.");
            }
            return available;
        }
    }

    /**
     * A null target is passed to invoke, as static methods require.
     */
    private static Object invokeStaticCompatible(Class<?> owner, String name, Object argument)
            throws ReflectiveOperationException {
        Method method = findCompatibleMethod(owner, name, argument, true);
        return invoke(method, null, argument);
    }

    /**
     * A null target yields null instead of a lookup failure.
     */
    private static Object invokeCompatible(Object target, String name, Object argument)
            throws ReflectiveOperationException {
        if (target == null) {
            return null;
        }
        Method method = findCompatibleMethod(target.getClass(), name, argument, false);
        return invoke(method, target, argument);
    }

    /**
     * Calls the public no-argument method {@code name} on {@code target}; returns null for a null target.
     */
    private static Object invokeNoArg(Object target, String name) throws ReflectiveOperationException {
        if (target == null) {
            return null;
        }
        // getMethod finds only public methods, including inherited ones, and throws
        // NoSuchMethodException when none fits.
        Method method = target.getClass().getMethod(name);
        return invoke(method, target);
    }

    private static Object tryInvokeNoArg(Object target, String name) {
        try {
            return invokeNoArg(target, name);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Scans public methods, including inherited ones, and returns the first with the given name,
     * one parameter, the requested static-ness and a parameter type that accepts the argument's
     * runtime class. A null argument matches the first method by name. getMethods returns methods
     * in no set order, so among several fitting overloads any one may be chosen.
     */
    private static Method findCompatibleMethod(Class<?> owner, String name, Object argument, boolean requireStatic)
            throws NoSuchMethodException {
        Class<?> argumentClass = argument == null ? null : argument.getClass();
        for (Method method : owner.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != 1) {
                continue;
            }
            if (requireStatic != Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Class<?> parameter = method.getParameterTypes()[0];
            if (argumentClass == null || parameter.isAssignableFrom(argumentClass)) {
                return method;
            }
        }
        throw new NoSuchMethodException(owner.getName() + "#" + name);
    }

    /**
     * Rethrows the target's own reflective or runtime exception so the callers' catch clauses see
     * it directly. Any other cause stays wrapped in InvocationTargetException, which is itself a
     * ReflectiveOperationException.
     */
    private static Object invoke(Method method, Object target, Object... arguments)
            throws ReflectiveOperationException {
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof ReflectiveOperationException reflective) {
                throw reflective;
            }
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw ex;
        }
    }

    /**
     * Flattens an Iterable or an array, including primitive arrays through boxing, and drops null
     * elements; any other single value gives an empty list, not a one-element list.
     */
    private static List<Object> toObjects(Object value) {
        List<Object> result = new ArrayList<>();
        if (value == null) {
            return result;
        }
        if (value instanceof Iterable<?> iterable) {
            for (Object item : iterable) {
                if (item != null) {
                    result.add(item);
                }
            }
            return result;
        }
        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                Object item = Array.get(value, i);
                if (item != null) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * battleHandle is the raw Pixelmon battle object and is used only to tell whether a battle
     * exists; a null music means no track was chosen.
     */
    public record BattleProbe(Object battleHandle, BattleMusicDefinition music) {
        /**
         * One shared instance serves every result that is not in a battle.
         */
        private static final BattleProbe NONE = new BattleProbe(null, null);

        public boolean inBattle() {
            return battleHandle != null;
        }
    }
}
