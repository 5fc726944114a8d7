// Stand-in for the Paper server's console, written from this project's calls.
package paperstub;

import com.destroystokyo.paper.event.player.PlayerArmorChangeEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemBreakEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/**
 * Hosts plugins on the stand-in server and reads one happening a line (README.md, "Start").
 * {@code java -jar paper-stub.jar <server-folder> [plugin jars...]} copies the jars into
 * {@code <server-folder>/plugins/}, loads and enables every jar there, and reads standard input until
 * {@code stop} or its end, then disables them. The clock moves with the lines: one tick after each line,
 * N ticks on {@code tick N}. A line that is none of the words is a console command (a leading slash makes
 * any line one). What the runner itself reports is printed as "[runner] word: ...".
 */
public final class Runner {
    private final StubServer server;

    public Runner(Path root) {
        this.server = new StubServer(root);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java -jar paper-stub.jar <server-folder> [plugin jars...]");
            System.exit(2);
        }
        Path plugins = Path.of(args[0]).resolve("plugins");
        Files.createDirectories(plugins);
        for (String jar : Arrays.asList(args).subList(1, args.length)) {
            Files.copy(Path.of(jar), plugins.resolve(Path.of(jar).getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
        Runner runner = new Runner(Path.of(args[0]));
        runner.start(List.of());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && runner.line(line); line = in.readLine()) {
            // each line is one happening
        }
        runner.stop();
    }

    public StubServer server() { return server; }

    /** Loads the jars in plugins/ (by name) and the extra jars or class directories, enables them and fires COMMANDS. */
    public void start(List<Path> extra) throws IOException {
        Path plugins = server.root.resolve("plugins");
        Files.createDirectories(plugins);
        List<Path> sources = new ArrayList<>();
        try (Stream<Path> listing = Files.list(plugins)) {
            listing.filter(p -> p.toString().endsWith(".jar")).sorted(Comparator.comparing(Path::toString)).forEach(sources::add);
        }
        sources.addAll(extra);
        server.loadPlugins(sources);
    }

    /** Disables the plugins, players first leaving. */
    public void stop() { server.shutdown(); }

    /** Runs one line, then lets one tick pass (none after {@code tick} and {@code wait}); false after {@code stop}. */
    public boolean line(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) return true;
        if (w[0].equals("stop")) return false;
        try {
            if (!word(w, line)) return true;
        } catch (ArrayIndexOutOfBoundsException missing) {
            say("error", w[0] + " needs more words (README.md, \"Start\")");
        } catch (RuntimeException bad) {
            say("error", String.valueOf(bad.getMessage()));
        }
        server.tick(1);
        return true;
    }

    /** Does one word's happening; false when it moved the clock itself. */
    private boolean word(String[] w, String line) {
        switch (w[0]) {
            case "tick" -> { server.tick(w.length > 1 ? number(w[1]) : 1); return false; }
            case "wait" -> { waitSeconds(Double.parseDouble(w[1])); return false; }
            case "join" -> say("join", describe(server.join(w[1], w.length > 2 && w[2].equals("op"))));
            case "quit" -> { server.quit(player(w[1])); say("quit", w[1] + " left"); }
            case "perm" -> { player(w[1]).permit(w[2], w.length < 4 || w[3].equals("true") ? Boolean.TRUE
                    : w[3].equals("false") ? Boolean.FALSE : null); say("perm", w[1] + " " + w[2] + " " + player(w[1]).hasPermission(w[2])); }
            case "as" -> server.command(player(w[1]), rest(line, 2));
            case "tab" -> say("tab", String.join(", ", server.complete(sender(w[1]), rest(line, 2))));
            case "chat" -> server.chat(player(w[1]), rest(line, 2));
            case "break" -> breakBlock(player(w[1]), block(w, 2));
            case "place" -> place(player(w[1]), block(w, 2));
            case "right", "left" -> interact(player(w[1]), w[0], w.length > 4 ? block(w, 2) : null);
            case "use" -> useOn(player(w[1]), target(w[2], player(w[1])));
            case "hit" -> hurt(w[0], new EntityDamageByEntityEvent(player(w[1]), target(w[2], player(w[1])),
                    EntityDamageEvent.DamageCause.ENTITY_ATTACK, w.length > 3 ? Double.parseDouble(w[3]) : 1));
            case "damage" -> hurt(w[0], new EntityDamageEvent(player(w[1]), w.length > 3
                    ? EntityDamageEvent.DamageCause.valueOf(w[3].toUpperCase(Locale.ROOT)) : EntityDamageEvent.DamageCause.CUSTOM,
                    Double.parseDouble(w[2])));
            case "die" -> kill(player(w[1]), w.length > 3 ? player(w[3]) : null);
            case "kill" -> kill((StubLiving) target(w[1], null), w.length > 3 ? player(w[3]) : null);
            case "respawn" -> { server.respawn(player(w[1])); say("respawn", describe(player(w[1]))); }
            case "drop" -> drop(player(w[1]));
            case "pickup" -> pickup(player(w[1]));
            case "slot" -> slot(player(w[1]), number(w[2]));
            case "swap" -> swap(player(w[1]));
            case "equip" -> equip(player(w[1]), armour(w[2]));
            case "unequip" -> unequip(player(w[1]), armour(w[2]));
            case "eat" -> eat(player(w[1]));
            case "wear" -> wear(player(w[1]), w.length > 2 ? number(w[2]) : 1);
            case "itembreak" -> itemBreak(player(w[1]));
            case "click" -> report(w[0], server.click(player(w[1]), number(w[2]), w.length > 3
                    ? ClickType.valueOf(w[3].toUpperCase(Locale.ROOT).replace('-', '_')) : ClickType.LEFT), "slot " + w[2]);
            case "drag" -> drag(player(w[1]), Arrays.copyOfRange(w, 2, w.length));
            case "close" -> player(w[1]).closeInventory();
            case "spawn" -> spawn(w);
            case "show" -> show(player(w[1]));
            case "block" -> { Block b = block(w, 1); say("block", b.getX() + " " + b.getY() + " " + b.getZ() + " " + key(b.getType())); }
            case "world" -> { StubWorld shown = w.length > 1 ? (StubWorld) server.getWorld(w[1]) : world();
                say("world", shown.getName() + " time " + shown.getTime() + " full " + shown.getFullTime()
                        + (shown.hasStorm() ? ", storm" : ", clear") + (shown.isThundering() ? ", thunder" : "")); }
            case "cursor" -> player(w[1]).setItemOnCursor(new ItemStack(Material.matchMaterial(w[2]), w.length > 3 ? number(w[3]) : 1));
            case "near" -> near(player(w[1]), w.length > 2 ? Double.parseDouble(w[2]) : 16);
            case "minecraft:reload", "/minecraft:reload" -> server.reloadCommands();
            default -> server.console(line.trim());
        }
        return true;
    }

    // --- parsing -------------------------------------------------------------------------------

    /** The line after its first {@code skip} words, as typed. */
    private static String rest(String line, int skip) {
        String out = line.stripLeading();
        for (int i = 0; i < skip; i++) {
            int space = out.indexOf(' ');
            out = space < 0 ? "" : out.substring(space + 1).stripLeading();
        }
        return out;
    }

    private static int number(String text) { return Integer.parseInt(text); }

    private StubPlayer player(String name) {
        Player found = server.getPlayerExact(name);
        if (found == null) throw new IllegalArgumentException("no player called " + name + " is online");
        return (StubPlayer) found;
    }

    private CommandSender sender(String name) { return name.equals("console") ? server.getConsoleSender() : player(name); }

    private StubWorld world() { return (StubWorld) server.getWorlds().get(0); }

    /** The block at words i..i+2 (x y z) in the first world. */
    private Block block(String[] w, int i) {
        return world().getBlockAt(number(w[i]), number(w[i + 1]), number(w[i + 2]));
    }

    /** A player by name, else the entity of that type nearest to the actor (or the spawn), else one whose id starts so. */
    private StubEntity target(String spec, StubPlayer actor) {
        Player named = server.getPlayerExact(spec);
        if (named != null) return (StubPlayer) named;
        Location from = actor != null ? actor.getLocation() : world().getSpawnLocation();
        StubEntity best = null;
        for (StubEntity e : ((StubWorld) from.getWorld()).entities) {
            boolean fits = e.getType().name().equalsIgnoreCase(spec) || e.getUniqueId().toString().startsWith(spec);
            if (fits && e != actor && e.isValid() && (best == null || distance(e, from) < distance(best, from))) best = e;
        }
        if (best == null) throw new IllegalArgumentException("nothing called " + spec + " is here");
        return best;
    }

    private static double distance(Entity e, Location to) {
        return e.getLocation().distance(to);
    }

    private static EquipmentSlot armour(String slot) {
        return switch (slot) {
            case "head", "helmet" -> EquipmentSlot.HEAD;
            case "chest", "chestplate" -> EquipmentSlot.CHEST;
            case "legs", "leggings" -> EquipmentSlot.LEGS;
            case "feet", "boots" -> EquipmentSlot.FEET;
            default -> throw new IllegalArgumentException("no armour slot called " + slot + " (head, chest, legs, feet)");
        };
    }

    private static StubPlayerInventory inventory(StubPlayer p) { return (StubPlayerInventory) p.getInventory(); }

    /** The inventory index of an equipment slot. */
    private static int index(StubPlayer p, EquipmentSlot slot) { return StubPlayerInventory.index(slot, inventory(p).getHeldItemSlot()); }

    /** The held stack, or null for an empty hand. */
    private static ItemStack held(StubPlayer p) { return inventory(p).getItem(index(p, EquipmentSlot.HAND)); }

    /** The held stack, refusing an empty hand. */
    private static ItemStack holding(StubPlayer p) {
        ItemStack hand = held(p);
        if (hand == null) throw new IllegalArgumentException(p.getName() + " holds nothing");
        return hand;
    }

    private static void hold(StubPlayer p, ItemStack stack) { inventory(p).setItem(index(p, EquipmentSlot.HAND), stack); }

    // --- output --------------------------------------------------------------------------------

    private void say(String word, String text) { server.emit("runner", word, text); }

    /** Says "cancelled" for a cancelled event, else what happened; true when it went through. */
    private boolean report(String word, Event event, String done) {
        boolean cancelled = event instanceof Cancellable c && c.isCancelled();
        say(word, cancelled ? "cancelled (" + event.getEventName() + ")" : done);
        return !cancelled;
    }

    /** Air for an empty slot, as events hand it out. */
    private static ItemStack air(ItemStack stack) { return stack == null ? new ItemStack(Material.AIR) : stack; }

    private static String key(Material type) { return type.getKey().toString(); }

    private static String describe(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return "nothing";
        String out = key(stack.getType()) + " x" + stack.getAmount();
        if (stack.hasItemMeta() && stack.getItemMeta() instanceof StubItemMeta meta) {
            if (meta.hasDisplayName()) out += " \"" + StubServer.plain(meta.displayName()) + "\"";
            Map<?, ?> data = ((StubItemMeta.DataContainer) meta.getPersistentDataContainer()).values;
            if (!data.isEmpty()) out += " " + data;
        }
        return out;
    }

    private static String describe(StubEntity e) {
        Location at = e.getLocation();
        return e.getType().getKey().getKey() + " " + e.getName() + " " + e.getUniqueId().toString().substring(0, 8)
                + " at " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ()
                + (e instanceof StubLiving l ? " health " + l.getHealth() : "")
                + (e instanceof Item item ? " holding " + describe(item.getItemStack()) : "");
    }

    // --- the words -----------------------------------------------------------------------------

    private void waitSeconds(double seconds) {
        for (int i = 0; i < seconds * 20; i++) {
            server.tick(1);
            try {
                Thread.sleep(50);
            } catch (InterruptedException stop) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void breakBlock(StubPlayer p, Block block) {
        Material was = block.getType();
        // A broken block only turns to air here: no item or experience drops, and the event's
        // drop-item and experience settings are never read, whereas a real server drops the
        // block's items when they are left on.
        if (report("break", server.fire(new BlockBreakEvent(block, p)), "broke " + key(was))) block.setType(Material.AIR);
    }

    /** The held block goes in at once, as on a real server, and comes back out when the place is cancelled. */
    private void place(StubPlayer p, Block block) {
        ItemStack hand = held(p);
        if (hand == null || !hand.getType().isBlock()) throw new IllegalArgumentException(p.getName() + " holds no block");
        Material was = block.getType();
        block.setType(hand.getType());
        // Only the cancelled flag decides here, so a listener that calls setBuild(false) still
        // gets the block placed and the item taken, whereas a real server also undoes the place
        // when building is refused.
        if (report("place", server.fire(new BlockPlaceEvent(block, hand.clone(), p)), "placed " + key(hand.getType()))) {
            hand.setAmount(hand.getAmount() - 1);
            hold(p, hand);
        } else {
            block.setType(was);
        }
    }

    private void interact(StubPlayer p, String side, Block block) {
        Action action = Action.valueOf(side.toUpperCase(Locale.ROOT) + (block == null ? "_CLICK_AIR" : "_CLICK_BLOCK"));
        ItemStack hand = held(p);
        PlayerInteractEvent event = server.fire(new PlayerInteractEvent(p, action, hand, block, EquipmentSlot.HAND));
        // A click on air reads as cancelled from the start; as on a real server, only a denied item use stops it.
        boolean stopped = block == null ? event.useItemInHand() == Event.Result.DENY : event.isCancelled();
        say(side, stopped ? "cancelled (" + event.getEventName() + ")" : action.name().toLowerCase(Locale.ROOT) + " with " + describe(hand));
    }

    private void useOn(StubPlayer p, StubEntity target) {
        report("use", server.fire(new PlayerInteractEntityEvent(p, target, EquipmentSlot.HAND)), "used " + describe(held(p)) + " on " + describe(target));
    }

    private void hurt(String word, EntityDamageEvent event) {
        StubLiving victim = (StubLiving) event.getEntity();
        report(word, victim.hurt(event), describe(victim));
    }

    /** A death through damage from the killer when one is named, else health going to zero. */
    private void kill(StubLiving dying, Player killer) {
        if (killer != null) {
            dying.hurt(new EntityDamageByEntityEvent(killer, dying, EntityDamageEvent.DamageCause.ENTITY_ATTACK, dying.getHealth()));
        } else {
            dying.setHealth(0);
        }
        say("death", dying.isDead() ? describe(dying) + " died" : "cancelled (EntityDeathEvent)");
    }

    /** The stack leaves the hand as an item in the world, and goes back when the drop is cancelled. */
    private void drop(StubPlayer p) {
        ItemStack hand = holding(p);
        hold(p, null);
        Item item = p.getWorld().dropItemNaturally(p.getLocation(), hand);
        if (!report("drop", server.fire(new PlayerDropItemEvent(p, item)), "dropped " + describe(hand))) {
            item.remove();
            hold(p, hand);
        }
    }

    private void pickup(StubPlayer p) {
        StubItem item = (StubItem) target("item", p);
        if (distance(item, p.getLocation()) > 8) throw new IllegalArgumentException("no item lies near " + p.getName());
        if (report("pickup", server.fire(new EntityPickupItemEvent(p, item)), "picked up " + describe(item.getItemStack()))) {
            item.remove();
            for (ItemStack rest : p.getInventory().addItem(item.getItemStack()).values()) p.getWorld().dropItemNaturally(p.getLocation(), rest);
        }
    }

    private void slot(StubPlayer p, int slot) {
        int from = inventory(p).getHeldItemSlot();
        if (report("slot", server.fire(new PlayerItemHeldEvent(p, from, slot)), "slot " + from + " -> " + slot)) {
            inventory(p).setHeldItemSlot(slot);
        }
    }

    private void swap(StubPlayer p) {
        ItemStack main = held(p), off = inventory(p).getItem(index(p, EquipmentSlot.OFF_HAND));
        // The original two stacks are swapped whatever the listeners do, so items set on the event
        // with setMainHandItem or setOffHandItem are ignored, unlike a real server, which puts the
        // event's items into the hands.
        if (report("swap", server.fire(new PlayerSwapHandItemsEvent(p, air(off), air(main))), "main hand " + describe(off) + ", off hand " + describe(main))) {
            hold(p, off);
            inventory(p).setItem(index(p, EquipmentSlot.OFF_HAND), main);
        }
    }

    /** The held item goes on, what was worn comes into the hand; the server tells of the change on its next tick. */
    private void equip(StubPlayer p, EquipmentSlot slot) {
        ItemStack worn = inventory(p).getItem(index(p, slot));
        inventory(p).setItem(index(p, slot), held(p));
        hold(p, worn);
        say("equip", slot.name().toLowerCase(Locale.ROOT) + " " + describe(inventory(p).getItem(index(p, slot))));
    }

    private void unequip(StubPlayer p, EquipmentSlot slot) {
        ItemStack worn = inventory(p).getItem(index(p, slot));
        if (worn == null) throw new IllegalArgumentException(p.getName() + " wears nothing there");
        inventory(p).setItem(index(p, slot), null);
        for (ItemStack rest : p.getInventory().addItem(worn).values()) p.getWorld().dropItemNaturally(p.getLocation(), rest);
        say("unequip", slot.name().toLowerCase(Locale.ROOT) + " " + describe(worn));
    }

    private void eat(StubPlayer p) {
        ItemStack hand = holding(p);
        // One is taken from the held stack itself, so an item a listener sets on the event is not
        // what gets used up, unlike a real server, where the event's item is the one consumed.
        if (report("eat", server.fire(new PlayerItemConsumeEvent(p, hand)), "ate " + describe(hand))) {
            hand.setAmount(hand.getAmount() - 1);
            hold(p, hand);
        }
    }

    private void wear(StubPlayer p, int damage) {
        ItemStack hand = holding(p);
        // Only the event is fired and reported: the held item's durability never changes, whereas
        // a real server applies the event's damage to the item unless the event is cancelled.
        report("wear", server.fire(new PlayerItemDamageEvent(p, hand, damage)), describe(hand) + " took " + damage + " damage");
    }

    private void itemBreak(StubPlayer p) {
        ItemStack hand = holding(p);
        server.fire(new PlayerItemBreakEvent(p, hand));
        hold(p, null);
        say("itembreak", describe(hand) + " broke");
    }

    /** The cursor stack spread evenly over the raw slots, unless the drag is cancelled. */
    private void drag(StubPlayer p, String[] slots) {
        StubView view = p.openView();
        ItemStack cursor = p.getItemOnCursor();
        if (view == null || cursor.isEmpty() || slots.length == 0) throw new IllegalArgumentException(p.getName() + " drags nothing");
        int each = Math.max(1, cursor.getAmount() / slots.length), left = cursor.getAmount();
        Map<Integer, ItemStack> placed = new LinkedHashMap<>();
        for (String raw : slots) {
            if (left == 0) break;
            ItemStack part = cursor.clone();
            part.setAmount(Math.min(each, left));
            left -= part.getAmount();
            placed.put(number(raw), part);
        }
        // The cursor keeps whatever the spread left over, so a cursor set through the event's
        // setCursor is ignored, unlike a real server, which uses it as the cursor after the drag.
        if (report("drag", server.fire(new InventoryDragEvent(view, placed)), "placed over " + placed.keySet())) {
            placed.forEach((raw, part) -> view.slot(raw).inventory().setItem(view.slot(raw).index(), part));
            cursor.setAmount(left);
            p.setItemOnCursor(cursor);
        }
    }

    private void spawn(String[] w) {
        Location at = w.length > 4 ? block(w, 2).getLocation().add(0.5, 0, 0.5) : world().getSpawnLocation();
        say("spawn", describe((StubEntity) at.getWorld().spawnEntity(at, EntityType.valueOf(w[1].toUpperCase(Locale.ROOT)))));
    }

    private void show(StubPlayer p) {
        Location at = p.getLocation();
        say("show", p.getName() + " in " + at.getWorld().getName() + " at " + at.getX() + " " + at.getY() + " " + at.getZ()
                + ", health " + p.getHealth() + (p.isDead() ? " (dead)" : "") + ", food " + p.getFoodLevel()
                + ", " + p.getGameMode().name().toLowerCase(Locale.ROOT) + (p.isOp() ? ", op" : "")
                + ", holding slot " + inventory(p).getHeldItemSlot());
        for (PotionEffect effect : p.getActivePotionEffects()) {
            say("show", "effect " + effect.getType().getKey() + " level " + (effect.getAmplifier() + 1) + " for " + effect.getDuration() + " ticks");
        }
        slots("slot", inventory(p));
        StubView open = p.openView();
        if (open != null) {
            say("show", "screen \"" + open.getTitle() + "\" with " + open.top().getSize() + " slots");
            slots("screen slot", open.top());
        }
        if (!p.getItemOnCursor().isEmpty()) say("show", "cursor " + describe(p.getItemOnCursor()));
    }

    private void slots(String name, StubInventory inventory) {
        for (int i = 0; i < inventory.getSize(); i++) {
            if (inventory.getItem(i) != null) say("show", name + " " + i + ": " + describe(inventory.getItem(i)));
        }
    }

    private void near(StubPlayer p, double radius) {
        for (Entity e : p.getWorld().getNearbyEntities(p.getLocation(), radius, radius, radius)) {
            if (e != p) say("near", describe((StubEntity) e));
        }
    }
}
