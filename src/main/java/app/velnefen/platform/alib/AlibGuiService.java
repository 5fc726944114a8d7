package app.velnefen.platform.alib;

import app.velnefen.core.graph.Scheduler;
import app.velnefen.core.ui.GuiBuiltin;
import app.velnefen.core.ui.GuiElement;
import app.velnefen.core.ui.GuiSpec;
import app.velnefen.core.ui.ItemSpec;
import app.velnefen.core.value.Values;
import app.velnefen.platform.GuiBinding;
import app.velnefen.platform.GuiClick;
import app.velnefen.platform.GuiService;
import app.velnefen.platform.ItemService;
import app.velnefen.platform.McValues;
import app.velnefen.platform.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import me.GUSTRUY.AdvancedLib.api.gui.GUI;
import me.GUSTRUY.AdvancedLib.api.gui.components.Icon;
import me.GUSTRUY.AdvancedLib.api.gui.core.Component;
import me.GUSTRUY.AdvancedLib.api.gui.core.ItemSlot;
import me.GUSTRUY.AdvancedLib.api.gui.core.SlotContent;
import me.GUSTRUY.AdvancedLib.api.gui.core.TemplateLayout;
import me.GUSTRUY.AdvancedLib.api.gui.events.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * GUIs built from {@link GuiSpec}s on AdvancedLib's component layouts.
 */
public final class AlibGuiService implements GuiService, Listener {

    /** Template keys, one per component of a layout. */
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * Template character for a slot that no component owns.
     */
    private static final char EMPTY = '.';

    /** The GUI's update interval in ticks: one second. */
    private static final int REFRESH_TICKS = 20;

    private final Plugin plugin;
    private final Scheduler scheduler;
    private final ItemService items;
    private final Logger log;

    /** A player has at most one panel open; keyed by the viewer's id. */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    /** Resolves gui ids to specs and bindings. */
    private volatile Source source;

    public AlibGuiService(Plugin plugin, Scheduler scheduler, ItemService items) {
        if (plugin == null || scheduler == null) throw new IllegalArgumentException("plugin and scheduler must not be null");
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.items = items;
        this.log = plugin.getLogger();
    }

    /** Register this service's event listener. */
    public void register() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /** Bind the source that resolves gui ids. */
    public void source(Source source) {
        this.source = source;
    }

    // ---- GuiService ---------------------------------------------------------

    @Override
    public Handle open(Player player, GuiSpec spec, GuiBinding binding) {
        // A null player or spec still returns a handle, so callers never get null back.
        if (player == null || spec == null) return Session.stillborn(spec);
        Session session = new Session(this, player.getUniqueId(), spec, binding == null ? GuiBinding.NONE : binding);

        // A panel the player already had open is replaced and no longer tracked.
        Session previous = sessions.put(player.getUniqueId(), session);
        // The old session is only marked closed; its binding close handler is not called.
        if (previous != null) previous.forget();

        // Display is one scheduled step.
        scheduler.runForLater(player, () -> session.show(player), 1L);
        return session;
    }

    @Override
    public Handle open(Player player, String guiId) {
        Source current = source;
        // Every failure path logs and returns a dead handle rather than throwing.
        if (current == null) { log.warning("no gui source installed, cannot open \"" + guiId + "\""); return Session.stillborn(null); }
        GuiSpec spec;
        GuiBinding binding;
        try {
            spec = current.spec(guiId);
            binding = current.binding(guiId);
        } catch (Throwable error) {
            log.warning("gui source failed on \"" + guiId + "\": " + error);
            return Session.stillborn(null);
        }
        if (spec == null) { log.warning("no gui with id \"" + guiId + "\" in the loaded packs"); return Session.stillborn(null); }
        return open(player, spec, binding);
    }

    @Override
    public void close(Player player) {
        if (player == null) return;
        Session session = sessions.remove(player.getUniqueId());
        if (session != null) session.forget();
        // The inventory is closed on the next tick.
        scheduler.runForLater(player, player::closeInventory, 1L);
    }

    @Override
    public Handle handle(Player player) {
        return player == null ? null : sessions.get(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Session session = sessions.remove(event.getPlayer().getUniqueId());
        if (session != null) session.forget();
    }

    // ---- render and dispatch -------------------------------------------------

    /** Build one element's stack. Never null: a bad item reference draws stone. */
    private ItemStack render(GuiElement element) {
        if (items != null) {
            ItemStack built = items.build(element.item);
            if (built != null && built.getType() != Material.AIR) return built;
        }
        // Fallback when the item service is absent or builds AIR: the spec's material, then stone,
        // with an amount of at least 1.
        Material material = McValues.material(element.item.material, Material.STONE);
        if (!material.isItem()) material = Material.STONE;
        return new ItemStack(material, Math.max(1, element.item.amount));
    }

    /** Build the stack one source item draws, any shape a source hands over. Air and null draw nothing. */
    private ItemStack render(Object entry) {
        if (entry == null) return null;
        // An AIR stack counts as empty, so its slot stays blank.
        if (entry instanceof ItemStack stack) return stack.getType() == Material.AIR ? null : stack;
        if (entry instanceof ItemSpec spec) return items == null ? null : items.build(spec);
        // A bare field map is read as the fields of an item spec.
        if (entry instanceof Map<?, ?>) return items == null ? null : items.build(ItemSpec.fromFields(Values.asMap(entry)));
        // Anything else stringifies, and an empty string draws nothing at all.
        String reference = Values.asString(entry).trim();
        if (reference.isEmpty() || items == null) return null;
        // A string reference always builds a single item.
        ItemStack built = items.build(reference, 1);
        return built == null || built.getType() == Material.AIR ? null : built;
    }

    /** Translate a button press and hand it to the binding. */
    private void clicked(Session session, GuiElement element, ClickEvent event) {
        clicked(session, element, event, null, -1);
    }

    /** Same, for an icon the source drew: the entry and its index ride along. */
    private void clicked(Session session, GuiElement element, ClickEvent event, Object entry, int index) {
        Player player = event.getPlayer();
        if (player == null) return;
        InventoryClickEvent bukkit = event.getBukkitEvent();
        GuiClick click = new GuiClick(player, session.spec(), element, event.getSlot(),
                bukkit.getClick().name(), bukkit.getClick().isRightClick(),
                bukkit.getClick().isShiftClick(), bukkit.getCurrentItem(), bukkit.getCursor(),
                entry, index);
        try {
            session.binding().click(click);
        } catch (Throwable error) {
            log.warning("gui click on " + session.spec() + " slot " + event.getSlot() + " failed: " + error);
        }

        // The element's built-in action runs after the binding, even when the binding failed.
        builtin(session, element, player);
    }

    private void builtin(Session session, GuiElement element, Player player) {
        GuiBuiltin action = element.action;
        switch (action.kind()) {
            case NEXT_PAGE -> session.turnTo(session.page() + 1);
            case PREV_PAGE -> session.turnTo(session.page() - 1);
            case GO_PAGE -> session.turnTo(action.targetPage());
            case CLOSE -> close(player);
            // Example: opening "shop" from "pack:main" resolves to "pack:shop".
            case OPEN -> open(player, qualify(session.spec(), action.argument()));
            default -> { }
        }
    }

    /** A bare gui id inherits the namespace of the gui it is opened from. */
    private static String qualify(GuiSpec from, String guiId) {
        // An already-qualified id, or a parent without a namespace, passes through unchanged.
        if (guiId == null || guiId.indexOf(':') >= 0 || from == null || from.id == null) return guiId;
        int colon = from.id.indexOf(':');
        return colon < 0 ? guiId : from.id.substring(0, colon + 1) + guiId;
    }

    private void dropped(Session session) {
        // Conditional: a session that has meanwhile replaced this one for the viewer stays.
        sessions.remove(session.viewer(), session);
    }

    // ---- the view ------------------------------------------------------------

    /** One opening of one panel for one viewer; also the layout component the GUI draws. */
    private static final class Session implements Handle, Component {

        private final AlibGuiService service;
        private final UUID viewer;
        private final GuiSpec spec;
        private final GuiBinding binding;

        /** Every container this panel has produced, by slot. */
        private final Map<Integer, ItemSlot> containers = new HashMap<>();

        /** 1-based. */
        private volatile int page = 1;
        private volatile int pageCount = 1;

        /** What the view draws, rebuilt by rebuild(). Empty until the first build. */
        private volatile Component layout = EmptyLayout.INSTANCE;

        private volatile GUI gui;
        private volatile boolean open;

        Session(AlibGuiService service, UUID viewer, GuiSpec spec, GuiBinding binding) {
            this.service = service;
            this.viewer = viewer;
            this.spec = spec;
            this.binding = binding;
        }

        /** A session that never displays anything; handed to callers of a gui that did not open. */
        static Handle stillborn(GuiSpec spec) {
            // Null service and viewer make refresh() a no-op and close() only clear the flag.
            return new Session(null, null, spec == null ? new GuiSpec() : spec, GuiBinding.NONE);
        }

        @Override
        public Map<Integer, SlotContent> render() {
            // Reads the last built layout; it never rebuilds.
            return layout.render();
        }

        /** Builds the layout and the GUI, and opens it for the player. */
        void show(Player player) {
            rebuild(player);

            GUI built = GUI.of(this)
                    .title(Text.section(spec.title))
                    .size(GuiSpec.clampRows(spec.rows) * 9)
                    .owner(service.plugin)
                    .updateInterval(REFRESH_TICKS)
                    .pushToHistory(false)
                    .onClose(this::closedByViewer);
            // gui and open are set before open(), so a click during opening sees a live session.
            gui = built;
            open = true;
            try {
                built.open(player);
            } catch (Throwable error) {
                // Undo the bookkeeping.
                open = false;
                // dropped() removes this session only if it is still the tracked one.
                service.dropped(this);
                service.log.warning("could not open " + spec + ": " + error);
            }
        }

        /**
         * Recompute the layout from the spec, the viewer and the current page. Runs on the first
         * frame and on every refresh(); render() itself is a pure read of what this produced.
         */
        private void rebuild(Player viewerPlayer) {
            layout = buildLayout(viewerPlayer);
        }

        private Component buildLayout(Player viewerPlayer) {
            int rows = GuiSpec.clampRows(spec.rows);
            int size = rows * 9;

            // Query each visible list once and grow the page count to fit its entries.
            Map<GuiElement, List<Object>> listed = new LinkedHashMap<>();
            int pages = spec.declaredPages();
            for (GuiElement element : spec.elements) {
                if (element == null || !element.isList() || element.slots.isEmpty() || !visible(element, viewerPlayer)) continue;
                List<Object> items = itemsOf(element, viewerPlayer);
                listed.put(element, items);
                int window = element.slots.size();
                // Ceiling division. Example: 20 entries in a 9-slot window need 3 pages.
                int needed = (items.size() + window - 1) / window;
                if (needed > pages) pages = needed;
            }
            pageCount = Math.max(1, pages);
            // The page is clamped after pageCount changes, because a list may have shrunk since
            // the last build.
            if (page > pageCount) page = pageCount;
            if (page < 1) page = 1;
            int current = page;

            // Resolve every slot to its final element first, so a shared slot is decided once
            // instead of by whichever row is drawn later.
            GuiElement[] owner = new GuiElement[size];
            ItemStack[] listItem = new ItemStack[size];
            Object[] listEntry = new Object[size];
            int[] listIndex = new int[size];
            for (GuiElement element : spec.elements) {
                if (element == null || element.slots.isEmpty() || !element.onPage(current)) continue;
                if (element.isList()) {
                    List<Object> items = listed.get(element);
                    if (items == null) continue;
                    int window = element.slots.size();
                    int start = (current - 1) * window;
                    int index = 0;
                    for (int at : element.slots) {
                        int itemIndex = start + index++;
                        // Slots outside the inventory and positions past the last entry are
                        // skipped; a null render leaves the slot free.
                        if (at < 0 || at >= size || itemIndex >= items.size()) continue;
                        Object entry = items.get(itemIndex);
                        ItemStack stack = service.render(entry);
                        if (stack == null) continue;
                        owner[at] = element;
                        listItem[at] = stack;
                        listEntry[at] = entry;
                        listIndex[at] = itemIndex;
                    }
                    continue;
                }
                // A non-editable element with no item draws nothing and claims no slot.
                if (!element.editable() && element.item.isEmpty()) continue;
                // Paging buttons hide on the first or last page.
                if (element.action.kind() == GuiBuiltin.Kind.PREV_PAGE && current <= 1) continue;
                if (element.action.kind() == GuiBuiltin.Kind.NEXT_PAGE && current >= pageCount) continue;
                if (!visible(element, viewerPlayer)) continue;
                for (int slot : element.slots) {
                    if (slot < 0 || slot >= size) continue;
                    // Elements later in the list override earlier ones, and also clear any list
                    // data stored for the slot.
                    owner[slot] = element;
                    listItem[slot] = null;
                    listEntry[slot] = null;
                    listIndex[slot] = 0;
                }
            }

            // One template key per component; empty slots, and slots past the last key, stay empty.
            String[] template = new String[rows];
            char[] row = new char[9];
            Map<GuiElement, Character> assigned = new LinkedHashMap<>();
            Map<Character, Component> components = new LinkedHashMap<>();
            int next = 0;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < 9; c++) {
                    int at = r * 9 + c;
                    GuiElement element = owner[at];
                    // At most 62 components fit; slots after the keys run out stay empty.
                    if (element == null || next >= ALPHABET.length()) {
                        row[c] = EMPTY;
                        continue;
                    }
                    // Editable slots and list entries each get their own component.
                    boolean own = element.editable() || listItem[at] != null;
                    // Shared buttons reuse one key across their slots; editable slots and list
                    // entries never do.
                    Character key = own ? null : assigned.get(element);
                    if (key == null) {
                        key = ALPHABET.charAt(next++);
                        Component component;
                        if (element.editable()) {
                            component = container(at, element);
                        } else if (listItem[at] != null) {
                            component = icon(element, listItem[at], listEntry[at], listIndex[at]);
                        } else {
                            component = icon(element, service.render(element));
                        }
                        components.put(key, component);
                        if (!own) assigned.put(element, key);
                    }
                    row[c] = key;
                }
                template[r] = new String(row);
            }

            // With no components, no template is built.
            if (components.isEmpty()) return EmptyLayout.INSTANCE;
            TemplateLayout built = new TemplateLayout(template);
            for (Map.Entry<Character, Component> entry : components.entrySet()) built.setComponent(entry.getKey(), entry.getValue());
            return built;
        }

        /** The entries of a source list; a misbehaving source draws the list empty. */
        private List<Object> itemsOf(GuiElement element, Player viewerPlayer) {
            try {
                List<Object> items = binding.items(element, viewerPlayer);
                // A null list from the binding is treated as empty.
                return items == null ? Collections.emptyList() : items;
            } catch (Throwable error) {
                service.log.warning("source of " + element + " failed, drawing it empty: " + error);
                return Collections.emptyList();
            }
        }

        /** The button icon for a non-editable element, with its push routed to the binding. */
        private Component icon(GuiElement element, ItemStack stack) {
            return Icon.builder()
                    .item(stack)
                    .onClick(event -> service.clicked(this, element, event))
                    .build();
        }

        /** Same, for one entry of a source list: the entry and its index ride along. */
        private Component icon(GuiElement element, ItemStack stack, Object entry, int index) {
            return Icon.builder()
                    .item(stack)
                    .onClick(event -> service.clicked(this, element, event, entry, index))
                    .build();
        }

        // ---- paging ------------------------------------------------------------

        /** 1-based. */
        @Override
        public int page() {
            return page;
        }

        @Override
        public int pageCount() {
            return Math.max(1, pageCount);
        }

        @Override
        public void turnTo(int target) {
            // Clamped to 1..pageCount; an unchanged page skips the refresh.
            int bounded = Math.max(1, Math.min(target, Math.max(1, pageCount)));
            if (bounded == page) return;
            page = bounded;
            // refresh() rebuilds the layout for the new page.
            refresh();
        }

        // ---- container slots ------------------------------------------------------

        private Component container(int slot, GuiElement element) {
            return slotOf(slot, element);
        }

        /** The one container behind a slot, from whichever side asks first. */
        private ItemSlot slotOf(int slot, GuiElement element) {
            // Containers outlive rebuilds, so items placed in a slot survive refreshes and page
            // turns.
            ItemSlot existing = containers.get(slot);
            if (existing != null) return existing;
            // One container per slot, materialized on first contact.
            ItemSlot.Builder builder = ItemSlot.builder();
            if (!element.item.isEmpty()) builder.emptyIcon(service.render(element));
            // keepOnClose is set only when the element asks to keep its items.
            if (element.keeps()) builder.keepOnClose();
            ItemSlot created = builder.build();
            containers.put(slot, created);
            return created;
        }

        /**
         * The elements a container operation targets: one by id, or every editable one when the
         * id is blank. Declaration order, so a spread is deterministic.
         */
        private List<GuiElement> editable(String elementId) {
            // A null or blank id targets every editable element.
            String wanted = elementId == null ? "" : elementId.trim();
            List<GuiElement> found = new ArrayList<>(2);
            for (GuiElement element : spec.elements) {
                if (element == null || !element.editable() || element.slots.isEmpty()) continue;
                if (!wanted.isEmpty() && !wanted.equals(element.id)) continue;
                found.add(element);
            }
            return found;
        }

        private boolean visible(GuiElement element, Player viewerPlayer) {
            try {
                return binding.visible(element, viewerPlayer);
            } catch (Throwable error) {
                service.log.warning("the show listener of " + element + " failed, hiding it: " + error);
                // A failing visibility check hides the element instead of breaking the build.
                return false;
            }
        }

        @Override
        public void refresh() {
            // Only a live, open session with a real viewer refreshes; offline viewers are skipped.
            if (service == null || viewer == null || !open) return;
            Player player = Bukkit.getPlayer(viewer);
            if (player == null) return;
            // Delayed one tick on the player's scheduler, like show().
            service.scheduler.runForLater(player, () -> {
                // Rebuild from current state, then redraw.
                rebuild(player);
                GUI current = gui;
                if (current != null) current.update();
            }, 1L);
        }

        @Override
        public void close() {
            if (service == null || viewer == null) {
                open = false;
                return;
            }
            Player player = Bukkit.getPlayer(viewer);
            if (player == null || service.handle(player) != this) {
                // The viewer is offline, or has another panel open since; only the bookkeeping is left.
                open = false;
                service.dropped(this);
                return;
            }
            service.close(player);
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public GuiSpec spec() {
            return spec;
        }

        // ---- container access -------------------------------------------------------

        /**
         * Everything currently in the targeted slots, in declaration and then slot order. Copies:
         * the caller gets items, not a grip on the session's state. AIR fills a slot left empty.
         */
        @Override
        public List<ItemStack> stacks(String elementId) {
            List<ItemStack> out = new ArrayList<>();
            for (GuiElement element : editable(elementId)) {
                for (int slot : element.slots) {
                    ItemSlot container = containers.get(slot);
                    ItemStack held = container == null ? null : container.content();
                    // A slot that was never touched reads as AIR, so the list length always equals
                    // the slot count.
                    out.add(held == null ? new ItemStack(Material.AIR) : held.clone());
                }
            }
            return out;
        }

        /**
         * Spread items across the targeted slots in order. Returns what did not fit; an empty
         * list means everything went in. An AIR or null entry clears its slot.
         */
        @Override
        public List<ItemStack> fill(String elementId, List<ItemStack> items) {
            List<ItemStack> wanted = items == null ? List.of() : items;
            int at = 0;
            for (GuiElement element : editable(elementId)) {
                for (int slot : element.slots) {
                    // Slots past the end of the list keep their current content.
                    if (at >= wanted.size()) return List.of();
                    ItemStack held = wanted.get(at++);
                    // AIR or null clears the slot; anything else is stored as given.
                    slotOf(slot, element).loadContent(held == null || held.getType().isAir() ? null : held);
                }
            }
            List<ItemStack> leftover = new ArrayList<>();
            for (; at < wanted.size(); at++) {
                ItemStack held = wanted.get(at);
                // Leftovers skip AIR and null and come back as clones.
                if (held != null && !held.getType().isAir()) leftover.add(held.clone());
            }
            return leftover;
        }

        GuiBinding binding() {
            return binding;
        }

        UUID viewer() {
            return viewer;
        }

        void forget() {
            // Marks the session closed without calling the binding's close handler.
            open = false;
        }

        /**
         * Runs when the viewer closes the GUI; the binding's close handler runs only here, never
         * from forget().
         */
        private void closedByViewer() {
            open = false;
            if (service != null && viewer != null) {
                Player player = Bukkit.getPlayer(viewer);
                if (player != null) {
                    try {
                        binding.closed(player, spec);
                    } catch (Throwable error) {
                        service.log.warning("gui close handler failed: " + error);
                    }
                }
                service.dropped(this);
            }
        }
    }

    /** A layout that draws nothing. */
    private static final class EmptyLayout implements Component {

        static final EmptyLayout INSTANCE = new EmptyLayout();

        private static final Map<Integer, SlotContent> NOTHING = Collections.emptyMap();

        @Override
        public Map<Integer, SlotContent> render() {
            // A shared, immutable empty map.
            return NOTHING;
        }
    }
}
