package app.velnefen.platform;

import app.velnefen.core.ui.ItemSpec;

import org.bukkit.inventory.ItemStack;

/**
 * Builds the project's own items and reads or stamps the identity that marks a stack as one of them.
 */
public interface ItemService {

    /**
     * Builds a stack straight from a declared spec.
     */
    ItemStack build(ItemSpec spec);

    /** Builds the project item {@code id} in the given amount. */
    ItemStack build(String id, int amount);

    /**
     * Whether an item with this id is declared.
     */
    boolean knows(String id);

    /** The project identity a stack carries, or null when it carries none. */
    String identityOf(ItemStack stack);

    /** Stamps {@code identity} onto the stack. */
    ItemStack withIdentity(ItemStack stack, String identity);

    /** Whether this stack carries {@code identity}; a stack without one matches nothing. */
    default boolean matches(ItemStack stack, String identity) {
        // A null identity matches nothing, even when identity is null too, because own is checked
        // before equals.
        String own = identityOf(stack);
        return own != null && own.equals(identity);
    }

    /** Looks up the declared spec of an item id. */
    interface Source {

        /**
         * The declared spec for this id.
         */
        ItemSpec spec(String id);
    }
}
