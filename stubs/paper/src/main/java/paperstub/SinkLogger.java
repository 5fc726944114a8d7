// Stand-in for the Paper API, written from this project's calls.
package paperstub;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/** A logger whose records go to the server's output as "[console] log LEVEL name: message". */
final class SinkLogger extends Logger {
    private static final SimpleFormatter FORMAT = new SimpleFormatter();
    private final StubServer server;

    SinkLogger(StubServer server, String name) {
        super(name, null);
        this.server = server;
        setUseParentHandlers(false);
        setLevel(Level.INFO);
    }

    @Override
    public void log(LogRecord record) {
        if (!isLoggable(record.getLevel())) return;
        String text = FORMAT.formatMessage(record);
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            text = text + "\n" + trace.toString().stripTrailing();
        }
        server.emit("console", "log " + record.getLevel().getName() + " " + getName(), text);
    }
}
