// The start: a stand-in for the game itself. It plays the host's part in one JVM, as in singleplayer: NeoForge
// loading the mod, the integrated server, one operator player whose client has the mod, and the client's ticks,
// sound and resources. The game directory is the working directory. It reads typed lines from standard input:
//   /<command>                 the player types a command
//   tp <x> <y> <z> [dimension] moves the player (default minecraft:overworld)
//   use <x> <y> <z>            right-clicks that block with the item in the main hand
//   tick [n]                   n game ticks: player ticks on the server, the client tick, the sound manager tick
//   gamemode survival|spectator, volume <0..1> (music), reload (client resources), sounds, logout, login
//   battle <species> [wild] [legendary] [mythical] [form=<f>] [name=<n>] / battle end   (Pixelmon)
package net.minecraft.client.main;

import com.example.regionmusic.RegionMusicMod;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pixelmonmod.pixelmon.battles.BattleParticipant;
import com.pixelmonmod.pixelmon.battles.BattleRegistry;
import com.pixelmonmod.pixelmon.battles.PixelmonWrapper;
import com.pixelmonmod.pixelmon.battles.Species;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Minecraft's own Main only reads launch options and starts the client; this one also plays the
 * loader, the integrated server and the player's input.
 */
public final class Main {
    private static final ResourceLocation OVERWORLD = ResourceLocation.fromNamespaceAndPath("minecraft", "overworld");
    private static final int OPERATOR = 4;

    private final MinecraftServer server = new MinecraftServer();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final List<ResourceManagerReloadListener> reloadListeners = new ArrayList<>();
    private final UUID playerId = UUID.randomUUID();
    private final Minecraft client;
    private ServerPlayer player;

    public Main(Path gameDir) {
        FMLPaths.loadAbsolutePaths(gameDir);
        FMLEnvironment.dist = Dist.CLIENT;
        NeoForge.EVENT_BUS = BusBuilder.builder().build();
        IEventBus modBus = BusBuilder.builder().build();
        new RegionMusicMod(modBus);
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterClientReloadListenersEvent(reloadListeners));
        client = new Minecraft(new ResourceManager(FMLPaths.GAMEDIR.get().resolve("resourcepacks")));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());  // the title screen: the client ticks before it joins
        login();
    }

    public static void main(String[] args) throws IOException {
        // Launch arguments are ignored, and the game directory is the working directory, whereas
        // Minecraft's Main takes it from the --gameDir option.
        Main game = new Main(Path.of(""));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            game.run(line);
        }
    }

    /** Does what one typed line says. */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (words[0].startsWith("/")) {
                dispatcher.execute(line.trim().substring(1), player.createCommandSourceStack());
                return;
            }
            switch (words[0]) {
                case "" -> { }
                case "tp" -> player.teleportTo(new Level(words.length > 4 ? ResourceLocation.tryParse(words[4]) : OVERWORLD), position(words));
                case "use" -> NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, position(words)));
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "gamemode" -> {
                    player.setSpectator(words[1].equals("spectator"));
                    client.player.setSpectator(player.isSpectator());
                }
                case "volume" -> client.options.setSoundSourceVolume(SoundSource.MUSIC, Mth.clamp(Float.parseFloat(words[1]), 0.0F, 1.0F));
                case "reload" -> reloadListeners.forEach(listener -> listener.onResourceManagerReload(client.getResourceManager()));
                case "sounds" -> client.getSoundManager().describePlaying().forEach(sound -> System.out.println("[sound] " + sound));
                case "battle" -> battle(words);
                case "logout" -> logout();
                case "login" -> login();
                default -> System.out.println("[error] Unknown line: " + line);
            }
        } catch (CommandSyntaxException ex) {
            System.out.println("[error] " + ex.getMessage());
        } catch (RuntimeException ex) {
            System.out.println("[error] " + line + ": " + ex);
        }
    }

    private static BlockPos position(String[] words) {
        return new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            // The integrated server ticks on its own thread in singleplayer; here player ticks and
            // client ticks take turns in one loop.
            if (player != null) {
                player.tickCount++;
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            }
            client.getMusicManager().tick();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            client.getSoundManager().tick();
        }
    }

    private void battle(String[] words) {
        if (words[1].equals("end")) {
            BattleRegistry.endBattle(player);
            return;
        }
        List<String> flags = List.of(words).subList(2, words.length);
        String form = null;
        String name = null;
        for (String flag : flags) {
            form = flag.startsWith("form=") ? flag.substring(5) : form;
            name = flag.startsWith("name=") ? flag.substring(5) : name;
        }
        Species species = new Species(words[1], flags.contains("legendary"), flags.contains("mythical"));
        BattleRegistry.startBattle(player, new BattleParticipant(null, flags.contains("wild"),
                List.of(new PixelmonWrapper(species, name, form))));
    }

    private void login() {
        player = new ServerPlayer(server, playerId, OPERATOR, new ServerGamePacketListenerImpl(NetworkRegistry.registeredChannels()),
                new Level(OVERWORLD), new BlockPos(0, 64, 0));
        server.getPlayerList().getPlayers().add(player);
        client.player = new Player();
        client.level = new Level(OVERWORLD);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        System.out.println("[chat] Player joined the game");
    }

    private void logout() {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().getPlayers().remove(player);
        client.player = null;
        client.level = null;
        System.out.println("[chat] Player left the game");
    }

    public Minecraft client() {
        return client;
    }
}
