package app.velnefen.core.pack;

/**
 * A pack that cannot be read at all: no manifest, a bad manifest, or a source past the
 * reader's bounds. Bad content inside a readable pack is a warning, never this.
 */
public class PackException extends Exception {

    private static final long serialVersionUID = 1L;

    public PackException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying read or parse failure as the cause.
     */
    public PackException(String message, Throwable cause) {
        super(message, cause);
    }
}
