package app.velnefen.plugin;

import app.velnefen.platform.Text;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * A command that was declared by a pack rather than by {@code plugin.yml}.
 * It resolves to a {@link LoadedEntity} by name each time it runs, so a reload
 * can retarget a label that is already registered, permissions included,
 * without anything having to be unregistered.
 */
public final class PackCommand implements BasicCommand {

    private final Supplier<PackRegistry> registry;
    private final String label;

    public PackCommand(Supplier<PackRegistry> registry, String label) {
        this.registry = registry;
        this.label = label;
    }

    public String label() {
        return label;
    }

    @Override
    public void execute(CommandSourceStack stack, String[] rawArgs) {
        CommandSender sender = stack.getSender();
        // The entity is looked up again on every run rather than held, so after a reload this
        // label follows whatever the current registry maps it to.
        LoadedEntity entity = registry.get().command(label);
        if (entity == null) {
            // The label is still registered, but no loaded pack declares it now.
            sender.sendMessage(Text.of("&7/" + label + " is not loaded on this server any more."));
            return;
        }
        // A null graph means compilation failed, and the recorded failure text is shown to the
        // sender.
        if (entity.graph == null) {
            sender.sendMessage(Text.of("&c/" + label + " could not be loaded: " + entity.failure));
            return;
        }
        // The permission is checked here as well as in canUse, because the registry can change
        // between the two.
        String permission = entity.permission();
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage(Text.of("&cYou do not have permission to use that."));
            return;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Text.of("&7/" + label + " belongs to a pack and can only be run by a player."));
            return;
        }
        // A null argument array is treated as no words, so the pass-through and parse paths both
        // get an array.
        String[] raw = rawArgs == null ? new String[0] : rawArgs;
        List<Object> values;
        CommandArgs declared = entity.arguments();
        if (declared.isEmpty()) {
            // Nothing declared, so the words are passed through as they are.
            values = new ArrayList<>(raw.length);
            for (String word : raw) values.add(word);
        } else {
            CommandArgs.Result parsed = declared.parse(raw, player);
            // A rejected parse stops the run, and the sender gets the reason followed by a usage
            // line.
            if (parsed instanceof CommandArgs.Result.Bad bad) {
                sender.sendMessage(Text.of("&c" + bad.reason() + "&7. " + usage(entity, declared)));
                return;
            }
            values = ((CommandArgs.Result.Ok) parsed).values();
        }
        // The whole line goes across as well, next to the parsed arguments.
        Runs.fire(entity, "mcjavapaperplugin/on/command", player, label, values, String.join(" ", raw));
    }

    /**
     * What to put after a rejection: the author's own usage line when they
     * wrote one, the one derived from the declared arguments when they did not.
     */
    private String usage(LoadedEntity entity, CommandArgs declared) {
        // A blank usage string counts as not written, so the derived line is used instead.
        String written = entity.entity.string("usage", null);
        return written != null && !written.isBlank() ? written.trim() : declared.usage(label);
    }

    @Override
    public Collection<String> suggest(CommandSourceStack stack, String[] rawArgs) {
        LoadedEntity entity = registry.get().command(label);
        // Suggestions follow the same rule as canUse, so a sender who may not run the command is
        // offered nothing.
        if (entity == null || !canUse(stack.getSender())) return List.of();
        return entity.arguments().suggest(
                rawArgs == null ? new String[0] : rawArgs,
                stack.getSender() instanceof Player player ? player : null);
    }

    @Override
    public boolean canUse(CommandSender sender) {
        LoadedEntity entity = registry.get().command(label);
        // A label with nothing behind it stays visible to operators only, so an emptied command
        // does not show up for everyone else.
        if (entity == null) {
            // Nothing is loaded under this label: only operators may see it.
            return sender.isOp();
        }
        String permission = entity.permission();
        // A null permission means the command is open to every sender.
        return permission == null || sender.hasPermission(permission);
    }
}
