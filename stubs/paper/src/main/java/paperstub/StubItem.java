// Stand-in for the Paper API, written from this project's calls.
package paperstub;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A dropped stack lying in a world. */
public final class StubItem extends StubEntity implements Item {
    private ItemStack stack;

    StubItem(StubServer server, Location at, ItemStack stack) {
        super(server, UUID.randomUUID(), EntityType.ITEM, at);
        this.stack = stack.clone();
    }

    @Override
    public ItemStack getItemStack() { return stack; }
}
