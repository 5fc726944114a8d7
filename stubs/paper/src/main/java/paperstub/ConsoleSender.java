// Stand-in for the Paper API, written from this project's calls.
package paperstub;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

/** The server console: an operator holding every permission. */
final class ConsoleSender implements CommandSender {
    private final StubServer server;

    ConsoleSender(StubServer server) {
        this.server = server;
    }

    @Override
    public String getName() { return "CONSOLE"; }

    @Override
    public void sendMessage(Component message) { server.emit("console", "message", StubServer.plain(message)); }

    @Override
    public void sendMessage(String message) { server.emit("console", "message", message); }

    @Override
    public boolean hasPermission(String permission) { return true; }

    @Override
    public boolean isOp() { return true; }
}
