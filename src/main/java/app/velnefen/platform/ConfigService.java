package app.velnefen.platform;

/**
 * Read-only access to configuration values, looked up by section and key.
 */
public interface ConfigService {

    /**
     * Returns the raw configured object for the section and key, with no conversion; callers
     * normalize it themselves.
     */
    Object value(String section, String key);
}
