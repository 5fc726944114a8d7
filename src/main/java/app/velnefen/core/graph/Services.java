package app.velnefen.core.graph;

import java.util.Optional;

/**
 * The platform services a graph may reach, looked up by type.
 */
public interface Services {
    /** The service registered under {@code type}, or {@code null}. */
    <T> T get(Class<T> type);

    /** {@link #get} with absence expressed as an empty optional. */
    default <T> Optional<T> find(Class<T> type) {
        // A service registered as null is the same as no service.
        return Optional.ofNullable(get(type));
    }

    default boolean has(Class<?> type) {
        // Goes through get, so it agrees with find on what counts as present.
        return get(type) != null;
    }

    /** Whether the platform offers the capability {@code name}. */
    boolean capability(String name);
}
