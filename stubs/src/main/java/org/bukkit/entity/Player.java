/* Stand-in for the Minecraft server's API: a connected player. */
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;

/**
 * A player of the stand-in server. Everything it is shown (chat, titles, the action bar, boss bars,
 * books) goes to the server's output sink tagged with its name, e.g. {@code [Alex] chat: hello};
 * nothing is shown while it is offline.
 *
 * <p>Permissions: a host grant ({@link #grant}) wins; otherwise the plugin.yml default of the node
 * decides ("true", "false", "op", "not op"), and an undeclared node is granted to operators only.
 */
public class Player extends LivingEntity implements CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    private String displayName;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean online;
    private boolean playedBefore;
    private boolean op;
    private final Map<String, Boolean> grants = new LinkedHashMap<>();
    private PlayerInventory inventory;
    private final Spigot spigot = new Spigot();
    private final Map<Particle, Integer> particles = new EnumMap<>(Particle.class);

    /** Host side: {@code Server.join} makes players. */
    public Player(Server server, String name, UUID uuid, Location at) {
        super(EntityType.PLAYER, at, uuid);
        this.server = server;
        this.name = name;
        this.displayName = name;
    }

    public Server getServer() { return server; }

    @Override public String getName() { return name; }

    public String getDisplayName() { return displayName; }

    public void setDisplayName(String name) { this.displayName = name == null ? this.name : name; }

    // ---- connection (host side sets it)

    @Override public boolean isOnline() { return online; }

    public void setOnline(boolean online) { this.online = online; }

    @Override public boolean hasPlayedBefore() { return playedBefore; }

    public void setPlayedBefore(boolean before) { this.playedBefore = before; }

    @Override public Player getPlayer() { return online ? this : null; }

    // ---- state

    public GameMode getGameMode() { return gameMode; }

    public void setGameMode(GameMode mode) {
        if (mode == null) throw new IllegalArgumentException("no game mode");
        this.gameMode = mode;
    }

    public PlayerInventory getInventory() {
        if (inventory == null) inventory = new PlayerInventory(this);
        return inventory;
    }

    /** A player is never removed like a mob; it leaves with {@code Server.quit}. */
    @Override
    public void remove() {
    }

    /** Host side: alive again at full health, at this place. */
    public void respawn(Location at) {
        revive();
        setFireTicks(0);
        setLastDamageCause(null);
        if (at != null) {
            boolean moved = teleport(at);
            if (!moved) throw new IllegalStateException("could not respawn " + name + " at " + at);
        }
    }

    // ---- permissions

    public boolean isOp() { return op; }

    public void setOp(boolean op) { this.op = op; }

    /** Host side: sets a permission explicitly, as a permissions plugin would. */
    public void grant(String node, boolean value) {
        grants.put(node.toLowerCase(Locale.ROOT), value);
    }

    @Override
    public boolean isPermissionSet(String node) {
        return node != null && grants.containsKey(node.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean hasPermission(String node) {
        if (node == null) return false;
        Boolean set = grants.get(node.toLowerCase(Locale.ROOT));
        if (set != null) return set;
        PluginManager pm = server.getPluginManager();
        String def = pm == null ? null : pm.permissionDefault(node);
        if (def == null) return op;
        switch (def.trim().toLowerCase(Locale.ROOT).replace('_', ' ').replace('-', ' ')) {
            case "true":
                return true;
            case "false":
                return false;
            case "not op":
            case "notop":
            case "!op":
            case "non op":
                return !op;
            default:                       // "op", "isop", "operator", "admin" and anything unknown
                return op;
        }
    }

    // ---- what it is shown

    /** Host side: prints {@code [Name] kind: text} through the server while online. */
    public void display(String kind, String text) {
        if (online) server.print(name, kind, text);
    }

    @Override
    public void sendMessage(String message) {
        display("chat", message == null ? "" : message);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        display("title", (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle));
    }

    /** Opens a written book: prints its title and pages. */
    public void openBook(ItemStack book) {
        if (book == null) throw new IllegalArgumentException("no book");
        ItemMeta meta = book.getItemMeta();
        if (!(meta instanceof BookMeta)) throw new IllegalArgumentException("not a written book: " + book.getType());
        BookMeta bm = (BookMeta) meta;
        StringBuilder b = new StringBuilder(bm.getTitle() == null ? "" : bm.getTitle());
        List<String> pages = bm.getPages();
        if (pages != null) {
            for (String page : pages) {
                b.append(" | ").append(page == null ? "" : page.trim().replaceAll("\\s*\\n[\\s\\n]*", " / "));
            }
        }
        display("book", b.toString());
    }

    /** A particle that only this player sees: counted, see {@link #particles(Particle)}. */
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data) {
        if (particle == null) return;
        particles.merge(particle, Math.max(0, count), Integer::sum);
    }

    /** Host side: how many particles of this kind this player has been sent. */
    public int particles(Particle particle) {
        Integer n = particles.get(particle);
        return n == null ? 0 : n;
    }

    public Spigot spigot() { return spigot; }

    /** Chat components: printed as plain text (legacy text with the colours stripped). */
    public class Spigot {
        public void sendMessage(BaseComponent... components) {
            sendMessage(ChatMessageType.CHAT, components);
        }

        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            String text = components == null ? "" : BaseComponent.toLegacyText(components);
            display(type == ChatMessageType.ACTION_BAR ? "actionbar" : "chat", text);
        }
    }
}
