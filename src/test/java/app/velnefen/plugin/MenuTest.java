/*
 * Drives a test server through pack menus. A command graph opens a gui whose elements AdvancedLib
 * draws. The gui's own graph answers the list and visibility questions the menu asks, and hears
 * its clicks and closes. Each test writes a pack into a temporary folder, starts the server, feeds
 * it a script of player actions and checks the text the server logs. The first three tests share
 * OPEN and SHOP and vary them by string replacement. The last runs without AdvancedLib and checks
 * that the gui nodes warn and do nothing.
 */
package app.velnefen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 14: menus drawn through AdvancedLib from a pack's gui, answered and told by its graph. */
class MenuTest {

    /** /shop opens the gui "shop" for the player who ran it. */
    private static final String OPEN = """
            {"graph": [{"id": "t", "type": "mcjavapaperplugin/on/command", "exec_out": "o"},
              {"id": "o", "type": "mcjavapaperplugin/gui/open", "inputs": {"player": {"cable": "t:player"}, "gui": "shop"}}]}""";

    /**
     * Two rows: a list of five wares over slots 0-2 (so two pages), a secret its graph hides, a buy
     * button, paging arrows, a close button, a basket slot and a button opening the cart. Clicks and
     * the close are told to the player.
     */
    private static final String SHOP = """
            {"fields": {"title": "Shop", "rows": 2, "elements": [
              {"id": "wares", "type": "list", "slots": "0,1,2"},
              {"id": "secret", "item": "diamond", "slot": 4},
              {"id": "buy", "item": {"material": "emerald", "name": "Buy"}, "slot": 5},
              {"item": "arrow", "slot": 9, "action": "prev"},
              {"item": "arrow", "slot": 17, "action": "next"},
              {"id": "bye", "item": "barrier", "slot": 13, "action": "close"},
              {"id": "basket", "type": "slot", "slot": 3},
              {"id": "more", "item": "chest", "slot": 8, "action": "open:cart"}]},
             "graph": [
              {"id": "list", "type": "mcjavapaperplugin/on/gui-list", "data": {"element": "wares"}, "exec_out": "items"},
              {"id": "items", "type": "mcjavapaperplugin/gui/list-items", "inputs": {"items": {"subNode": {
                "type": "core/string/split", "inputs": {"text": "stone,dirt,sand,gravel,clay", "separator": ","}}}}},
              {"id": "show", "type": "mcjavapaperplugin/on/gui-show", "data": {"element": "secret"}, "exec_out": "hide"},
              {"id": "hide", "type": "mcjavapaperplugin/gui/show-element", "inputs": {"visible": false}},
              {"id": "click", "type": "mcjavapaperplugin/on/gui-click", "exec_out": "told"},
              {"id": "told", "type": "mcjavapaperplugin/player/send-message", "inputs": {"player": {"cable": "click:player"},
                "message": {"subNode": {"type": "core/array/join", "inputs": {"separator": " ", "list": {"subNode": {
                  "type": "core/array/make", "inputs": {"a": "click", "b": {"cable": "click:gui"}, "c": {"cable": "click:element"},
                    "d": {"cable": "click:slot"}, "e": {"cable": "click:click"}, "f": {"cable": "click:entry"},
                    "g": {"cable": "click:index"}}}}}}}}},
              {"id": "close", "type": "mcjavapaperplugin/on/gui-close", "exec_out": "bye"},
              {"id": "bye", "type": "mcjavapaperplugin/player/send-message", "inputs": {"player": {"cable": "close:player"},
                "message": {"subNode": {"type": "core/string/concat", "inputs": {"a": "closed ", "b": {"cable": "close:gui"}}}}}}]}""";

    /**
     * JUnit gives each test method a fresh folder, so every server starts with no packs or saved
     * state from another test.
     */
    @TempDir
    Path dir;

    @Test
    void aPackMenuOpensPagesTellsItsClicksAndCloses() {
        // The try-with-resources closes the server at the end of the test, also when an assertion
        // throws.
        try (TestServer server = new TestServer(dir)) {
            server.write("packs/shop/pack.json", "{\"id\": \"shop\", \"formatVersion\": 1}");
            server.write("packs/shop/content/commands/shop.json", OPEN);
            server.write("packs/shop/content/guis/shop.json", SHOP);
            server.start();

            // The list has five wares over three slots, so pages = ceil(5 / 3) = 2. Page 1 draws
            // stone, dirt and sand and only the next arrow at 17. Clicking 17 turns to page 2,
            // which draws gravel and clay, leaves slot 2 empty and swaps in the prev arrow at 9.
            // The secret at 4 never shows because its gui-show graph answers visible false, and
            // the empty basket at 3 draws nothing.
            String out = server.run("join Steve", "as Steve /shop", "show Steve", "click Steve 1 right", "click Steve 5",
                    "click Steve 17", "show Steve", "click Steve 0", "click Steve 13", "show Steve");
            // Every click is logged as cancelled. Each message lists gui, element, slot, click
            // type, entry and index. The right click on slot 1 gives entry dirt at index 1, while
            // page 2 slot 0 gives gravel at index 3, its place in the whole list (3 slots times
            // page offset 1, plus slot 0). The unnamed arrow gives an empty element, hence the two
            // spaces. Buttons carry no entry, so their line ends at -1. The close button at 13
            // first tells its click, then the close graph speaks, then the screen closes.
            assertEquals("""
                    [runner] join: player Steve 5627dd98 at 0 64 0 health 20.0
                    [Steve] inventory: opened "Shop" (18 slots)
                    [runner] show: Steve in world at 0.5 64.0 0.5, health 20.0, food 20, survival, holding slot 0
                    [runner] show: screen "Shop" with 18 slots
                    [runner] show: screen slot 0: minecraft:stone x1
                    [runner] show: screen slot 1: minecraft:dirt x1
                    [runner] show: screen slot 2: minecraft:sand x1
                    [runner] show: screen slot 5: minecraft:emerald x1 "Buy"
                    [runner] show: screen slot 8: minecraft:chest x1
                    [runner] show: screen slot 13: minecraft:barrier x1
                    [runner] show: screen slot 17: minecraft:arrow x1
                    [Steve] message: click shop:shop wares 1 RIGHT dirt 1
                    [runner] click: cancelled (InventoryClickEvent)
                    [Steve] message: click shop:shop buy 5 LEFT -1
                    [runner] click: cancelled (InventoryClickEvent)
                    [Steve] message: click shop:shop  17 LEFT -1
                    [runner] click: cancelled (InventoryClickEvent)
                    [runner] show: Steve in world at 0.5 64.0 0.5, health 20.0, food 20, survival, holding slot 0
                    [runner] show: screen "Shop" with 18 slots
                    [runner] show: screen slot 0: minecraft:gravel x1
                    [runner] show: screen slot 1: minecraft:clay x1
                    [runner] show: screen slot 5: minecraft:emerald x1 "Buy"
                    [runner] show: screen slot 8: minecraft:chest x1
                    [runner] show: screen slot 9: minecraft:arrow x1
                    [runner] show: screen slot 13: minecraft:barrier x1
                    [Steve] message: click shop:shop wares 0 LEFT gravel 3
                    [runner] click: cancelled (InventoryClickEvent)
                    [Steve] message: click shop:shop bye 13 LEFT -1
                    [runner] click: cancelled (InventoryClickEvent)
                    [Steve] message: closed shop:shop
                    [Steve] inventory: closed "Shop"
                    [runner] show: Steve in world at 0.5 64.0 0.5, health 20.0, food 20, survival, holding slot 0""", out);
        }
    }

    /**
     * Exercises the gui nodes from a command while the menu is open, closing and failing to open a
     * menu, and a button that opens another gui.
     */
    @Test
    void theMenuNodesTurnFillAndReadTheOpenMenuAndMisplacedAnswersWarn() {
        try (TestServer server = new TestServer(dir)) {
            // Unlike the first test, this pack asks for the player.inventory capability.
            server.write("packs/shop/pack.json", "{\"id\": \"shop\", \"formatVersion\": 1, \"capabilities\": [\"player.inventory\"]}");
            server.write("packs/shop/content/commands/shop.json", OPEN);
            server.write("packs/shop/content/guis/shop.json", SHOP);
            // Cart needs only a title and rows. It is what the chest button at slot 8 opens
            // through its open:cart action.
            server.write("packs/shop/content/guis/cart.json", "{\"fields\": {\"title\": \"Cart\", \"rows\": 1}}");
            // /turn shows page 2, puts an emerald and an apple in the one-slot basket and tells what it sees.
            server.write("packs/shop/content/commands/turn.json", """
                    {"graph": [{"id": "t", "type": "mcjavapaperplugin/on/command", "exec_out": "p"},
                      {"id": "p", "type": "mcjavapaperplugin/gui/set-page", "inputs": {"player": {"cable": "t:player"}, "page": 2}, "exec_out": "f"},
                      {"id": "f", "type": "mcjavapaperplugin/gui/slots-set", "inputs": {"player": {"cable": "t:player"}, "container": "basket",
                        "items": {"subNode": {"type": "core/string/split", "inputs": {"text": "emerald,apple", "separator": ","}}}}, "exec_out": "m"},
                      {"id": "m", "type": "mcjavapaperplugin/player/send-message", "inputs": {"player": {"cable": "t:player"},
                        "message": {"subNode": {"type": "core/array/join", "inputs": {"separator": " ", "list": {"subNode": {
                          "type": "core/array/make", "inputs": {"a": "page", "b": {"subNode": {"type": "mcjavapaperplugin/gui/page",
                            "inputs": {"player": {"cable": "t:player"}}, "output": "page"}},
                          "c": {"subNode": {"type": "mcjavapaperplugin/gui/page", "inputs": {"player": {"cable": "t:player"}}, "output": "pages"}},
                          "d": {"subNode": {"type": "mcjavapaperplugin/gui/slots-read", "inputs": {"player": {"cable": "t:player"},
                            "container": "basket"}, "output": "count"}},
                          "e": {"subNode": {"type": "core/array/length", "inputs": {"list": {"cable": "f:leftover"}}}}}}}}}}},
                        "exec_out": "a"},
                      {"id": "a", "type": "mcjavapaperplugin/gui/list-items", "inputs": {"items": "x"}}]}""");
            // Swapping the node type turns a copy of OPEN into /shut, which closes the player's
            // menu; its gui input is left in place.
            server.write("packs/shop/content/commands/shut.json", OPEN.replace("gui/open", "gui/close"));
            // Replacing the quoted shop points the gui input at nope, which no pack defines. The
            // command is still named after its file, nope.
            server.write("packs/shop/content/commands/nope.json", OPEN.replace("\"shop\"", "\"nope\""));
            server.start();

            // The script opens the shop, runs /turn, closes with /shut, fails to open nope,
            // reopens the shop and clicks the chest button.
            String out = server.run("join Steve", "as Steve /shop", "as Steve /turn", "show Steve", "as Steve /shut", "as Steve /nope",
                    "show Steve", "as Steve /shop", "click Steve 8", "show Steve");
            // "page 2 2 1 1" means: set-page reached page 2 of 2, and the one-slot basket holds 1
            // item after slots-set. The apple did not fit, so leftover has length 1. The
            // list-items node runs from a command where no menu asked for a list, so it only
            // warns, naming the pack and the graph.
            assertTrue(out.contains("""
                    [Steve] message: page 2 2 1 1
                    [console] log WARNING VelneFen: [shop] [shop:turn] a mcjavapaperplugin/gui/list-items List Items answers a menu's\
                     question, and nothing asked one here"""), out);
            // On page 2, clay sits at slot 1 and the emerald placed by slots-set sits in the
            // basket at slot 3.
            assertTrue(out.contains("""
                    [runner] show: screen slot 1: minecraft:clay x1
                    [runner] show: screen slot 3: minecraft:emerald x1
                    """), out);
            // The basket hands its emerald back when the menu closes.
            assertTrue(out.contains("""
                    [Steve] message: closed shop:shop
                    [Steve] inventory: closed "Shop"
                    [console] log WARNING VelneFen: no gui with id "nope" in the loaded packs
                    [runner] show: Steve in world at 0.5 64.0 0.5, health 20.0, food 20, survival, holding slot 0
                    [runner] show: slot 0: minecraft:emerald x1
                    """), out);
            // The chest button opens Cart in place of Shop. The returned emerald stays in the
            // player's slot 0, and the empty Cart screen lists no slots after its header.
            assertTrue(out.endsWith("""
                    [Steve] inventory: opened "Cart" (9 slots)
                    [runner] show: Steve in world at 0.5 64.0 0.5, health 20.0, food 20, survival, holding slot 0
                    [runner] show: slot 0: minecraft:emerald x1
                    [runner] show: screen "Cart" with 9 slots"""), out);
        }
    }

    /**
     * Checks page bounds, reading pages with no menu open, a click on an empty slot, an item
     * dropped into the basket, and a refresh after the wares change.
     */
    @Test
    void pagesStayInBoundsAnEmptySlotTellsNothingARefreshRedrawsAndPlacedItemsReadBack() {
        try (TestServer server = new TestServer(dir)) {
            server.write("packs/shop/pack.json", "{\"id\": \"shop\", \"formatVersion\": 1}");
            server.write("packs/shop/content/commands/shop.json", OPEN);
            // The wares come from the server's saved "wares" while there are any.
            server.write("packs/shop/content/guis/shop.json", SHOP.replace("\"stone,dirt,sand,gravel,clay\"", """
                    {"subNode": {"type": "mcjavapaperplugin/state/get", "data": {"scope": "server"},
                      "inputs": {"key": "wares", "default": "stone,dirt,sand,gravel,clay"}}}"""));
            // /page N turns to page N and tells "page/pages material amount" of the basket's item.
            server.write("packs/shop/content/commands/page.json", """
                    {"graph": [{"id": "t", "type": "mcjavapaperplugin/on/command", "exec_out": "p"},
                      {"id": "p", "type": "mcjavapaperplugin/gui/set-page", "inputs": {"player": {"cable": "t:player"}, "page": {"subNode": {
                        "type": "core/array/get", "inputs": {"list": {"cable": "t:args"}, "index": "0"}}}}, "exec_out": "m"},
                      {"id": "m", "type": "mcjavapaperplugin/player/send-message", "inputs": {"player": {"cable": "t:player"},
                        "message": {"subNode": {"type": "core/array/join", "inputs": {"separator": " ", "list": {"subNode": {
                          "type": "core/array/make", "inputs": {"a": {"subNode": {"type": "mcjavapaperplugin/gui/page",
                            "inputs": {"player": {"cable": "t:player"}}, "output": "page"}},
                          "b": {"subNode": {"type": "mcjavapaperplugin/gui/page", "inputs": {"player": {"cable": "t:player"}}, "output": "pages"}},
                          "c": {"cable": "r:material"}, "d": {"cable": "r:amount"}}}}}}}}},
                      {"id": "r", "type": "mcjavapaperplugin/item/read", "inputs": {"item": {"subNode": {"type": "core/array/first", "inputs": {
                        "list": {"subNode": {"type": "mcjavapaperplugin/gui/slots-read", "inputs": {"player": {"cable": "t:player"},
                          "container": "basket"}, "output": "items"}}}}}}}]}""");
            // /restock saves the single ware apple at server scope, then refresh redraws the open
            // menu. The list is asked again and now fills one page.
            server.write("packs/shop/content/commands/restock.json", """
                    {"graph": [{"id": "t", "type": "mcjavapaperplugin/on/command", "exec_out": "s"},
                      {"id": "s", "type": "mcjavapaperplugin/state/set", "data": {"scope": "server"}, "inputs": {"key": "wares", "value": "apple"},
                        "exec_out": "r"},
                      {"id": "r", "type": "mcjavapaperplugin/gui/refresh", "inputs": {"player": {"cable": "t:player"}}}]}""");
            server.start();

            // /page 2 runs before any menu is open and prints 0 0, an empty material and amount 0.
            // With the menu open, /page 9 is held to 2 and /page 0 to 1. The cursor's three
            // emeralds land in the basket through the click on slot 3, which is still logged as
            // cancelled. After /restock one ware leaves one page, so /page 1 reads 1 1 and neither
            // arrow is drawn.
            String out = server.run("join Steve", "as Steve /page 2", "as Steve /shop", "as Steve /page 9", "as Steve /page 0",
                    "click Steve 6", "cursor Steve emerald 3", "click Steve 3", "as Steve /restock", "as Steve /page 1", "show Steve");
            // No menu reads page 0 of 0; the turns are held to pages 1-2; slot 6 is empty, so its click tells nothing.
            assertEquals("""
                    [runner] join: player Steve 5627dd98 at 0 64 0 health 20.0
                    [Steve] message: 0 0  0
                    [Steve] inventory: opened "Shop" (18 slots)
                    [Steve] message: 2 2 minecraft:air 1
                    [Steve] message: 1 2 minecraft:air 1
                    [runner] click: cancelled (InventoryClickEvent)
                    [runner] click: cancelled (InventoryClickEvent)
                    [Steve] message: 1 1 minecraft:emerald 3
                    [runner] show: Steve in world at 0.5 64.0 0.5, health 20.0, food 20, survival, holding slot 0
                    [runner] show: screen "Shop" with 18 slots
                    [runner] show: screen slot 0: minecraft:apple x1
                    [runner] show: screen slot 3: minecraft:emerald x3
                    [runner] show: screen slot 5: minecraft:emerald x1 "Buy"
                    [runner] show: screen slot 8: minecraft:chest x1
                    [runner] show: screen slot 13: minecraft:barrier x1""", out);
        }
    }

    /**
     * Runs the same pack without AdvancedLib: commands still register and /shop runs, but the gui
     * node has no service behind it.
     */
    @Test
    void withoutAdvancedLibThePluginRunsWithMenusOffAndTheGuiNodesWarn() {
        try (TestServer server = new TestServer(dir).withoutAdvancedLib()) {
            server.write("packs/shop/pack.json", "{\"id\": \"shop\", \"formatVersion\": 1}");
            server.write("packs/shop/content/commands/shop.json", OPEN);
            server.write("packs/shop/content/guis/shop.json", SHOP);
            // start returns its own log, checked apart from the output of the later run.
            String started = server.start();
            String out = server.run("join Steve", "as Steve /shop", "velnefen list");
            assertTrue(started.contains("AdvancedLib is not installed, so menus are off"), started);
            assertTrue(started.contains("[shop] uses mcjavapaperplugin/gui/open, menu \"shop\", "), started);
            assertTrue(started.contains("registered 2 pack command(s)"), started);
            // The gui/open node is reported with its pack, graph and node id and does nothing, so
            // no inventory opens.
            assertTrue(out.contains("[shop:shop] o mcjavapaperplugin/gui/open no gui service is installed, this node did nothing"), out);
            assertFalse(out.contains("inventory: opened"), out);
            // velnefen list tells the console that menus are off.
            assertTrue(out.contains("[console] message: Menus are off: AdvancedLib is not installed."), out);
        }
    }
}
