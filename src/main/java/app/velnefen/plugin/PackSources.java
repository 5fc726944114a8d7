/*
 * Adapts a registry supplier to the GUI and item source interfaces of the platform services. Every
 * lookup calls the supplier again, so a registry swapped in after construction is seen by the next
 * call without rebuilding these sources.
 */
package app.velnefen.plugin;

import app.velnefen.core.ui.GuiSpec;
import app.velnefen.core.ui.ItemSpec;
import app.velnefen.platform.GuiBinding;
import app.velnefen.platform.GuiService;
import app.velnefen.platform.ItemService;

import java.util.function.Supplier;

public final class PackSources {

    private final Guis guis;
    private final Items items;

    /**
     * A null supplier is refused here because every lookup dereferences it without a check.
     */
    public PackSources(Supplier<PackRegistry> registry) {
        if (registry == null) {
            throw new IllegalArgumentException("a source needs somewhere to look things up");
        }
        this.guis = new Guis(registry);
        this.items = new Items(registry);
    }

    public GuiService.Source guis() {
        return guis;
    }

    public ItemService.Source items() {
        return items;
    }

    private static final class Guis implements GuiService.Source {

        private final Supplier<PackRegistry> registry;

        Guis(Supplier<PackRegistry> registry) {
            this.registry = registry;
        }

        /**
         * Returns null for an unknown id, or for an entity that carries no GUI spec.
         */
        @Override
        public GuiSpec spec(String guiId) {
            LoadedEntity entity = registry.get().gui(guiId);
            return entity == null ? null : entity.gui;
        }

        /**
         * An entity without a graph gets GuiBinding.NONE rather than null; otherwise the binding
         * is built from the supplier and the entity's qualified id, not from the entity object
         * found now.
         */
        @Override
        public GuiBinding binding(String guiId) {
            LoadedEntity entity = registry.get().gui(guiId);
            if (entity == null || entity.graph == null) {
                return GuiBinding.NONE;
            }
            return new GraphGuiBinding(registry, entity.qualifiedId());
        }
    }

    private static final class Items implements ItemService.Source {

        private final Supplier<PackRegistry> registry;

        Items(Supplier<PackRegistry> registry) {
            this.registry = registry;
        }

        @Override
        public ItemSpec spec(String reference) {
            LoadedEntity entity = registry.get().item(reference);
            return entity == null ? null : entity.item;
        }
    }
}
