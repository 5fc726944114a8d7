// Stand-in for the AdvancedLib menu library, written from this project's calls.
package me.GUSTRUY.AdvancedLib.api.gui.components;

import java.util.Map;
import java.util.function.Consumer;

import me.GUSTRUY.AdvancedLib.api.gui.core.Component;
import me.GUSTRUY.AdvancedLib.api.gui.core.SlotContent;
import me.GUSTRUY.AdvancedLib.api.gui.events.ClickEvent;

import org.bukkit.inventory.ItemStack;

/** A button: one item that runs a handler when clicked. */
public final class Icon implements Component, SlotContent {

    private final ItemStack item;
    private final Consumer<ClickEvent> onClick;

    private Icon(ItemStack item, Consumer<ClickEvent> onClick) {
        this.item = item;
        this.onClick = onClick;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Map<Integer, SlotContent> render() {
        return Map.of(0, this);
    }

    @Override
    public ItemStack item() {
        return item;
    }

    @Override
    public void click(ClickEvent event) {
        if (onClick != null) onClick.accept(event);
    }

    public static final class Builder {

        private ItemStack item;
        private Consumer<ClickEvent> onClick;

        private Builder() {
        }

        public Builder item(ItemStack item) {
            this.item = item;
            return this;
        }

        public Builder onClick(Consumer<ClickEvent> handler) {
            this.onClick = handler;
            return this;
        }

        public Icon build() {
            return new Icon(item, onClick);
        }
    }
}
