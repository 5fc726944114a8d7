// Stand-in for the Paper API, written from this project's calls.
package paperstub;

import com.destroystokyo.paper.event.player.PlayerArmorChangeEvent;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.SoundCategory;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A connected player; everything sent to them goes to the server's output as "[name] ...". */
public final class StubPlayer extends StubLiving implements Player {
    private static final EquipmentSlot[] ARMOUR = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};

    private final String name;
    private final boolean playedBefore;
    private final StubPlayerInventory inventory = new StubPlayerInventory(this);
    private final StubInventory crafting = new StubInventory(this, 5, Component.text("Crafting"));
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final ItemStack[] wornLastTick = new ItemStack[4];
    private volatile boolean online = true;
    private volatile boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int food = 20;
    private float saturation = 5f;
    private StubView open;
    private ItemStack cursor;

    StubPlayer(StubServer server, String name, UUID id, Location at, boolean playedBefore) {
        super(server, id, EntityType.PLAYER, at);
        this.name = name;
        this.playedBefore = playedBefore;
    }

    private void send(String kind, String text) { server.emit(name, kind, text); }

    @Override
    public String getName() { return name; }

    @Override
    public Component displayName() { return Component.text(name); }

    @Override
    public boolean isOnline() { return online; }

    void offline() { online = false; }

    @Override
    public boolean isValid() { return online && super.isValid(); }

    @Override
    public boolean hasPlayedBefore() { return playedBefore; }

    @Override
    public Player getPlayer() { return online ? this : null; }

    // --- sender ------------------------------------------------------------------------------

    @Override
    public void sendMessage(Component message) { send("message", StubServer.plain(message)); }

    @Override
    public void sendMessage(String message) { send("message", message); }

    @Override
    public void sendActionBar(Component message) { send("actionbar", StubServer.plain(message)); }

    @Override
    public void showTitle(Title title) {
        send("title", StubServer.plain(title.title()) + " | " + StubServer.plain(title.subtitle()));
    }

    @Override
    public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) {
        send("sound", sound + " " + category.name().toLowerCase(java.util.Locale.ROOT) + " volume " + volume + " pitch " + pitch);
    }

    @Override
    public void kick(Component message) {
        // No PlayerKickEvent is fired before the quit. In Paper, a listener could cancel or change
        // the kick.
        send("kick", message == null ? "" : StubServer.plain(message));
        server.quit(this);
    }

    @Override
    public boolean isOp() { return op; }

    public void setOp(boolean value) { op = value; }

    /** Grants or denies one permission explicitly; null goes back to the declared default. */
    public void permit(String permission, Boolean value) {
        if (value == null) permissions.remove(permission); else permissions.put(permission, value);
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        return set != null ? set : server.plugins.permissionDefault(permission, op);
    }

    @Override
    public boolean canSee(Player other) { return other != null && other.isOnline(); }

    // --- body --------------------------------------------------------------------------------

    @Override
    public int getFoodLevel() { return food; }

    @Override
    public void setFoodLevel(int value) { food = value; }

    @Override
    public float getSaturation() { return saturation; }

    @Override
    public GameMode getGameMode() { return gameMode; }

    @Override
    public void setGameMode(GameMode mode) {
        if (mode == null) throw new IllegalArgumentException("Mode cannot be null");
        gameMode = mode;
    }

    @Override
    EntityDeathEvent deathEvent(List<ItemStack> drops) {
        for (ItemStack stack : inventory.getContents()) if (stack != null) drops.add(stack);
        // The death message here is always "<name> died", whatever the cause. The server sends a
        // translated message that says how the player died.
        return new PlayerDeathEvent(this, drops, Component.text(name + " died"));
    }

    /** A player's death is told to everyone and keeps them in the world until they respawn; their inventory went to the drops. */
    @Override
    void died(EntityDeathEvent event) {
        Component message = ((PlayerDeathEvent) event).deathMessage();
        if (message != null) server.broadcast(message);
        // The inventory is always cleared, even if a listener set keep-inventory on the death
        // event. The server honours that setting.
        inventory.clear();
    }

    // --- inventories -------------------------------------------------------------------------

    @Override
    public PlayerInventory getInventory() { return inventory; }

    @Override
    public InventoryView getOpenInventory() { return open != null ? open : new StubView(crafting, inventory, this); }

    StubView openView() { return open; }

    @Override
    public InventoryView openInventory(Inventory top) {
        // No InventoryOpenEvent is fired here. In Paper, a listener can cancel the opening.
        if (open != null) closeInventory();
        StubInventory shown = (StubInventory) top;
        open = new StubView(shown, inventory, this);
        shown.viewers.add(this);
        send("inventory", "opened \"" + shown.title() + "\" (" + shown.getSize() + " slots)");
        return open;
    }

    @Override
    public void closeInventory() {
        StubView closing = open;
        if (closing == null) return;
        open = null;
        closing.top().viewers.remove(this);
        server.fire(new InventoryCloseEvent(closing));
        send("inventory", "closed \"" + closing.getTitle() + "\"");
        if (cursor != null) {
            for (ItemStack rest : inventory.addItem(cursor).values()) world.dropItemNaturally(getLocation(), rest);
            cursor = null;
        }
    }

    @Override
    public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(Material.AIR) : cursor; }

    @Override
    public void setItemOnCursor(ItemStack item) { cursor = item == null || item.isEmpty() ? null : item.clone(); }

    @Override
    void tick() {
        super.tick();
        for (int i = 0; i < ARMOUR.length; i++) {
            ItemStack now = inventory.getItem(36 + i);
            ItemStack before = wornLastTick[i];
            if (before == null ? now == null : before.equals(now)) continue;
            wornLastTick[i] = now == null ? null : now.clone();
            server.fire(new PlayerArmorChangeEvent(this, ARMOUR[i],
                    before == null ? new ItemStack(Material.AIR) : before,
                    now == null ? new ItemStack(Material.AIR) : now.clone()));
        }
    }
}
