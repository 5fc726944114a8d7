// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta {
    boolean hasDisplayName();

    Component displayName();

    void displayName(Component name);

    void lore(List<? extends Component> lore);

    CustomModelDataComponent getCustomModelDataComponent();

    void setCustomModelDataComponent(CustomModelDataComponent component);

    void setUnbreakable(boolean unbreakable);

    void setEnchantmentGlintOverride(Boolean glint);

    PersistentDataContainer getPersistentDataContainer();
}
