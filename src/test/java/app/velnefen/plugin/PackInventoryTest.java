/*
 * Tests screens that a pack opens with the inventory nodes. Helpers build small command and click
 * graphs as JSON text, and BOX opens a one-row screen tagged loot. Each test writes these into
 * packs, runs a player script and reads the log. Clicks and drags on such a screen are cancelled,
 * yet the opening pack's click graph still sees tag, slot, item and click type, and may repaint
 * the slot. A screen answers only the pack that opened it, so another pack neither hears its
 * clicks nor writes its slots.
 */
package app.velnefen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 15: screens a pack opens, fills and closes; clicks on them reach its graphs and move nothing. */
class PackInventoryTest {

    /** A command graph running one node on the player who ran it, with {@code inputs} after the player. */
    static String command(String node, String inputs) {
        // formatted puts node into the node type and appends inputs straight after the player
        // input. inputs must therefore be empty or begin with a comma.
        return """
                {"graph": [{"id": "t", "type": "mcjavapaperplugin/on/command", "exec_out": "n"},
                  {"id": "n", "type": "mcjavapaperplugin/inventory/%s", "inputs": {"player": {"cable": "t:player"}%s}}]}"""
                .formatted(node, inputs);
    }

    /** A graph telling the clicker "{@code who} tag slot item click", then showing {@code paint} in the clicked slot. */
    static String clicks(String who, String paint) {
        // The first placeholder is the word heading the message, the second the item painted into
        // the clicked slot. item/read's material output fills the fourth word, which is empty when
        // the slot held nothing.
        return """
                {"graph": [{"id": "t", "type": "mcjavapaperplugin/on/inventory-click", "exec_out": "m"},
                  {"id": "m", "type": "mcjavapaperplugin/player/send-message", "exec_out": "s", "inputs": {"player": {"cable": "t:player"},
                    "message": {"subNode": {"type": "core/array/join", "inputs": {"separator": " ", "list": {"subNode": {
                      "type": "core/array/make", "inputs": {"a": "%s", "b": {"cable": "t:tag"}, "c": {"cable": "t:slot"},
                        "d": {"subNode": {"type": "mcjavapaperplugin/item/read", "inputs": {"item": {"cable": "t:item"}}, "output": "material"}},
                        "e": {"cable": "t:click"}}}}}}}}},
                  {"id": "s", "type": "mcjavapaperplugin/inventory/set-slot", "inputs": {"player": {"cable": "t:player"},
                    "slot": {"cable": "t:slot"}, "item": "%s"}}]}""".formatted(who, paint);
    }

    /** /box opens a one-row screen "Box" tagged "loot" holding stone, nothing and a diamond. */
    static final String BOX = command("open", """
            , "title": "Box", "rows": 1, "tag": "loot",
              "items": {"subNode": {"type": "core/string/split", "inputs": {"text": "stone,,diamond", "separator": ","}}}""");

    @TempDir
    Path dir;

    @Test
    void aPackScreenOpensTellsItsClicksChangesASlotAndClosesWhileNothingMoves() {
        try (TestServer server = new TestServer(dir)) {
            server.write("packs/box/pack.json", "{\"id\": \"box\", \"formatVersion\": 1}");
            // The extra entry gem is the pack's own item, drawn as an emerald named Gem and tagged
            // with its id box:gem. The empty piece between the two commas leaves slot 1 empty.
            server.write("packs/box/content/commands/box.json", BOX.replace("stone,,diamond", "stone,,diamond,gem"));
            server.write("packs/box/content/items/gem.json", "{\"fields\": {\"material\": \"emerald\", \"name\": \"Gem\"}}");
            server.write("packs/box/content/commands/shut.json", command("close", ""));
            server.write("packs/box/content/systems/click.json", clicks("box", "emerald"));
            server.start();

            // Slot 1 holds nothing, so its message has an empty material. Slots 1 and 2 are then
            // repainted with emerald. Slot 20 lies past the 9 screen slots, so that click is
            // cancelled and tells nothing.
            String out = server.run("join Steve", "as Steve /box", "show Steve", "click Steve 1", "click Steve 2", "click Steve 20 shift-left", "show Steve");
            // The cursor is set directly through Bukkit, giving the drag four dirt to move. The
            // drag is cancelled, and after the screen closes the dirt shows in the player's slot
            // 0.
            Bukkit.getPlayerExact("Steve").setItemOnCursor(new ItemStack(Material.DIRT, 4));
            out += "\n" + server.run("drag Steve 0 1", "as Steve /shut", "show Steve");
            assertEquals("""
                    [runner] join: player Steve 5627dd98 at 0 64 0 health 20.0
                    [Steve] inventory: opened "Box" (9 slots)
                    [runner] show: Steve in world at 0.5 64.0 0.5, health 20.0, food 20, survival, holding slot 0
                    [runner] show: screen "Box" with 9 slots
                    [runner] show: screen slot 0: minecraft:stone x1
                    [runner] show: screen slot 2: minecraft:diamond x1
                    [runner] show: screen slot 3: minecraft:emerald x1 "Gem" {velnefen:id=box:gem}
                    [Steve] message: box loot 1  left
                    [runner] click: cancelled (InventoryClickEvent)
                    [Steve] message: box loot 2 minecraft:diamond left
                    [runner] click: cancelled (InventoryClickEvent)
                    [runner] click: cancelled (InventoryClickEvent)
                    [runner] show: Steve in world at 0.5 64.0 0.5, health 20.0, food 20, survival, holding slot 0
                    [runner] show: screen "Box" with 9 slots
                    [runner] show: screen slot 0: minecraft:stone x1
                    [runner] show: screen slot 1: minecraft:emerald x1
                    [runner] show: screen slot 2: minecraft:emerald x1
                    [runner] show: screen slot 3: minecraft:emerald x1 "Gem" {velnefen:id=box:gem}
                    [runner] drag: cancelled (InventoryDragEvent)
                    [Steve] inventory: closed "Box"
                    [runner] show: Steve in world at 0.5 64.0 0.5, health 20.0, food 20, survival, holding slot 0
                    [runner] show: slot 0: minecraft:dirt x4""", out);
        }
    }

    @Test
    void aScreenAnswersOnlyThePackThatOpenedIt() {
        try (TestServer server = new TestServer(dir)) {
            server.write("packs/a/pack.json", "{\"id\": \"a\", \"formatVersion\": 1}");
            server.write("packs/a/content/commands/box.json", BOX);
            server.write("packs/a/content/systems/click.json", clicks("a", "gold_ingot"));
            server.write("packs/b/pack.json", "{\"id\": \"b\", \"formatVersion\": 1}");
            server.write("packs/b/content/systems/click.json", clicks("b", "emerald"));
            // Pack b's /paint tries to set slot 2 of the screen that pack a opened.
            server.write("packs/b/content/commands/paint.json", command("set-slot", ", \"slot\": 2, \"item\": \"emerald\""));
            server.start();

            String out = server.run("join Steve", "as Steve /box", "click Steve 0", "as Steve /paint", "show Steve");
            // Only pack a's click graph spoke, and only a's gold ingot repaint took effect; slot 2
            // keeps its diamond.
            assertEquals("[Steve] message: a loot 0 minecraft:stone left", ItemBridgeTest.messages(out));
            assertTrue(out.endsWith("""
                    [runner] show: screen slot 0: minecraft:gold_ingot x1
                    [runner] show: screen slot 2: minecraft:diamond x1"""), out);
        }
    }
}
