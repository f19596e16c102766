/*
 * The stand-in server's example console: it plays the Minecraft server's part, no more. It starts
 * org.bukkit.Server in a folder (default "run") with one world "world", loads and enables the plugin
 * jar, then reads one action a line from standard input (see the README). Unless the property
 * mobpocalypse.telemetryUrl is set, it sets it to http://127.0.0.1:8765/api/telemetry before loading
 * the plugin, so a run never sends usage reports to the plugin's default endpoint.
 */
package standin;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.event.block.*;
import org.bukkit.event.entity.*;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.ItemMeta;

public class Play {
    private final Server server;

    private Play(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: Play <plugin.jar> [folder] < script");
            System.exit(2);
        }
        if (System.getProperty("mobpocalypse.telemetryUrl") == null) {
            System.setProperty("mobpocalypse.telemetryUrl", "http://127.0.0.1:8765/api/telemetry");
        }
        Server server = new Server(new File(args.length > 1 ? args[1] : "run"));
        server.createWorld("world");
        server.load(new File(args[0]));
        Play play = new Play(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                play.act(line, line.split("\\s+"));
            } catch (ArrayIndexOutOfBoundsException e) {
                play.say(line + ": too few words");
            } catch (IllegalArgumentException | IllegalStateException e) {
                play.say(line + ": " + e.getMessage());
            } catch (Exception | LinkageError e) {
                play.say(line + ": failed: " + e);
            }
        }
        server.stop();
        System.exit(0);
    }

    private void say(String text) {
        server.print("[play] " + ChatColor.stripColor(text));
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " online");
        return p;
    }

    private void act(String line, String[] w) throws InterruptedException {
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "join" -> server.join(w[1]);
            case "quit" -> server.quit(player(w[1]));
            case "wait" -> {
                for (long t = Math.round(Double.parseDouble(w[1]) * 20); t > 0; t--) {
                    server.tick();               // 20 ticks a second, in real time
                    Thread.sleep(50);
                }
            }
            case "op" -> player(w[1]).setOp(true);
            case "perm" -> player(w[1]).grant(w[2], w.length < 4 || Boolean.parseBoolean(w[3]));
            case "give" -> give(player(w[1]), w[2], w.length > 3 ? Integer.parseInt(w[3]) : 1);
            case "hold" -> hold(player(w[1]), w[2]);
            case "hit" -> hit(player(w[1]));
            case "die" -> die(player(w[1]));
            case "place" -> place(player(w[1]));
            case "break" -> breakAt(player(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
            case "tp" -> player(w[1]).teleport(new Location(player(w[1]).getWorld(),
                    Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])));
            case "inv" -> inv(player(w[1]));
            case "papi" -> server.print(player(w[1]).getName(), "papi",
                    PlaceholderAPI.setPlaceholders(player(w[1]), line.split("\\s+", 3)[2]));
            default -> {
                if (w[0].endsWith(":")) command(w[0].substring(0, w[0].length() - 1), line.substring(w[0].length()).trim());
                else say("unknown action: " + w[0]);
            }
        }
    }

    /** As the console, or as a player (PlayerCommandPreprocessEvent first). */
    private void command(String who, String cmd) {
        if (who.equalsIgnoreCase("console")) {
            server.dispatchCommand(server.getConsoleSender(), cmd);
            return;
        }
        Player p = player(who);
        if (!cmd.startsWith("/")) throw new IllegalArgumentException("a command starts with /");
        server.log(p.getName() + " issued server command: " + cmd);
        if (!cancelled(new PlayerCommandPreprocessEvent(p, cmd))) server.dispatchCommand(p, cmd);
    }

    /** Fires the event; true when a handler cancelled it. */
    private boolean cancelled(Event e) {
        server.getPluginManager().callEvent(e);
        return e instanceof Cancellable c && c.isCancelled();
    }

    private static Material material(String name, boolean air) {
        Material m = Material.matchMaterial(name);
        if (m == null || !m.isItem() && !(air && m == Material.AIR)) throw new IllegalArgumentException("no item " + name);
        return m;
    }

    private void give(Player p, String name, int amount) {
        for (ItemStack left : p.getInventory().addItem(new ItemStack(material(name, false), amount)).values()) {
            say("did not fit in " + p.getName() + "'s inventory: " + left.getAmount() + " " + left.getType());
        }
    }

    /** A stack of this kind from the inventory, else a new one, goes to the main hand (AIR: empties it). */
    private void hold(Player p, String name) {
        Material m = material(name, true);
        PlayerInventory inv = p.getInventory();
        int held = inv.getHeldItemSlot();
        ItemStack now = inv.getItem(held), fresh = m == Material.AIR ? null : new ItemStack(m);
        if (now == null ? fresh == null : now.getType() == m) return;
        ItemStack[] all = inv.getContents();
        for (int s = 0; s < all.length; s++) {
            if (all[s] == null ? fresh == null : all[s].getType() == m) {
                inv.setItem(s, now);             // swap with the stack found
                inv.setItem(held, all[s]);
                return;
            }
        }
        inv.setItem(held, fresh);
        for (ItemStack left : inv.addItem(now).values()) p.getWorld().dropItemNaturally(p.getLocation(), left);
    }

    /** Strikes the nearest living non-player entity with the held item (a bow: an arrow it shoots). */
    private void hit(Player p) {
        Location at = p.getLocation(), eye = at.clone().add(0, 1.6, 0);
        LivingEntity mob = (LivingEntity) p.getWorld().getEntities().stream()
                .filter(e -> e instanceof LivingEntity && !(e instanceof Player) && !e.isDead())
                .min(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(at)))
                .orElseThrow(() -> new IllegalStateException("nothing to hit"));
        ItemStack item = p.getInventory().getItemInMainHand();
        Material m = item.getType();
        String n = m.name(), what = p.getName() + " hit " + mob.getName() + " (" + mob.getType() + ") with " + m;
        // Every sword deals 7 and every axe 9 whatever it is made of, and a bow or crossbow shot a
        // fixed amount, unlike Minecraft, where melee damage depends on the material (a wooden
        // sword deals 4, a diamond one 7), a bow's damage on how far it was drawn, and attack
        // cooldown and critical hits change the amount too.
        double damage = n.endsWith("_SWORD") ? 7 : n.endsWith("_AXE") && !n.endsWith("PICKAXE") ? 9
                : m == Material.MACE ? 6 : m == Material.TRIDENT || m == Material.CROSSBOW ? 9
                : m == Material.BOW ? 6 : 1;
        Entity by = p;
        Event shot = null;
        if (m == Material.BOW || m == Material.CROSSBOW) {
            AbstractArrow arrow = p.getWorld().spawn(eye, AbstractArrow.class);
            arrow.setShooter(p);
            arrow.setShotFromCrossbow(m == Material.CROSSBOW);
            if (level(item, "flame") > 0) arrow.setFireTicks(100);
            shot = new EntityShootBowEvent(p, item, by = arrow);
        } else if (m == Material.TRIDENT) {
            Trident trident = p.getWorld().spawn(eye, Trident.class);
            trident.setShooter(p);
            shot = new ProjectileLaunchEvent(trident);
            by = trident;
        }
        if (shot != null && cancelled(shot)) {
            by.remove();
            say(p.getName() + "'s shot was cancelled");
            return;
        }
        EntityDamageByEntityEvent e = new EntityDamageByEntityEvent(by, mob,
                by == p ? DamageCause.ENTITY_ATTACK : DamageCause.PROJECTILE, damage);
        boolean died = server.damage(e) != null;
        if (by != p) by.remove();
        int fire = by == p ? level(item, "fire_aspect") * 80 : by.getFireTicks() > 0 ? 100 : 0;
        if (e.isCancelled()) {
            say(what + ": cancelled");
        } else if (died) {
            say(what + " for " + e.getFinalDamage() + ": it died");
        } else {
            if (fire > 0) mob.setFireTicks(fire);
            say(String.format(Locale.ROOT, "%s for %s: %.1f health left%s", what, e.getFinalDamage(),
                    mob.getHealth(), fire > 0 ? ", burning" : ""));
        }
    }

    private static int level(ItemStack item, String key) {
        return item.getEnchantmentLevel(Enchantment.getByKey(NamespacedKey.minecraft(key)));
    }

    private void die(Player p) {
        if (server.damage(new EntityDamageEvent(p, DamageCause.CUSTOM, 1000)) == null) throw new IllegalStateException("did not die");
        server.log(p.getName() + " died");
        say(p.getName() + " respawned at " + where(server.respawn(p)));
    }

    private static String where(Location l) {
        return l.getWorld().getName() + " " + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ();
    }

    /** The block held in the main hand goes where the player's feet are. */
    private void place(Player p) {
        ItemStack item = p.getInventory().getItemInMainHand();
        Material m = item.getType();
        Block b = p.getLocation().getBlock();
        if (!m.isBlock() || !m.isItem() || b.getType().isSolid()) {
            say(p.getName() + " cannot place " + m + " at " + where(b.getLocation()) + " (" + b.getType() + ")");
        } else if (cancelled(new BlockPlaceEvent(b, item, p))) {
            say(p.getName() + " could not place " + m);
        } else {
            b.setType(m);
            item.setAmount(item.getAmount() - 1);
            if (item.getAmount() <= 0) p.getInventory().setItemInMainHand(null);
            say(p.getName() + " placed " + m + " at " + where(b.getLocation()));
        }
    }

    private void breakAt(Player p, int x, int y, int z) {
        Block b = p.getWorld().getBlockAt(x, y, z);
        Material was = b.getType();
        BlockBreakEvent e = new BlockBreakEvent(b, p);
        if (!was.isItem() || was == Material.BEDROCK) {
            say(p.getName() + " cannot break " + was + " at " + where(b.getLocation()));
        } else if (cancelled(e)) {
            say(p.getName() + " could not break " + was);
        } else {
            b.setType(Material.AIR);
            say(p.getName() + " broke " + was + " at " + where(b.getLocation()));
            // The broken block always drops itself as an item, whatever the player holds, unlike
            // Minecraft, where the drop depends on the block and the tool, so stone mined with a
            // pickaxe drops cobblestone and stone broken by hand drops nothing.
            if (e.isDropItems()) p.getWorld().dropItemNaturally(b.getLocation().add(0.5, 0.5, 0.5), new ItemStack(was));
        }
    }

    private void inv(Player p) {
        PlayerInventory inv = p.getInventory();
        ItemStack[] all = inv.getContents();
        for (int s = 0; s < all.length; s++) {
            if (all[s] != null) server.print(p.getName(), "inv", s + (s == inv.getHeldItemSlot() ? " (hand): " : ": ") + item(all[s]));
        }
        if (Arrays.stream(all).allMatch(Objects::isNull)) server.print(p.getName(), "inv", "empty");
    }

    private static String item(ItemStack it) {
        StringBuilder b = new StringBuilder(it.getType() + " x" + it.getAmount());
        ItemMeta m = it.getItemMeta();
        if (m.hasDisplayName()) b.append(" \"").append(m.getDisplayName()).append('"');
        if (m.hasLore()) b.append(" lore \"").append(String.join(" / ", m.getLore())).append('"');
        for (Map.Entry<Enchantment, Integer> e : m.getEnchants().entrySet()) {
            b.append(' ').append(e.getKey().getKey().getKey()).append(' ').append(e.getValue());
        }
        return b.toString();
    }
}
