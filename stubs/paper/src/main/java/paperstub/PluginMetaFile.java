// Stand-in for the Paper API, written from this project's calls.
package paperstub;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What plugin.yml says: name, main class, version, load order and permission defaults. */
public record PluginMetaFile(String name, String main, String version, List<String> depend, List<String> softDepend,
                      List<String> loadBefore, Map<String, String> permissionDefaults) implements PluginMeta {
    static PluginMetaFile read(Map<?, ?> yaml) {
        String name = text(yaml.get("name"));
        String main = text(yaml.get("main"));
        if (name == null || !name.matches("[A-Za-z0-9 _.-]+")) throw new IllegalArgumentException("plugin.yml: name is missing or invalid");
        if (main == null) throw new IllegalArgumentException("plugin.yml: main is missing");
        Map<String, String> defaults = new LinkedHashMap<>();
        if (yaml.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((perm, body) -> {
                Object def = body instanceof Map<?, ?> m ? m.get("default") : null;
                defaults.put(String.valueOf(perm), def == null ? "op" : String.valueOf(def));
            });
        }
        // A missing version becomes an empty string here, whereas Bukkit rejects a plugin.yml that
        // defines no version.
        String version = text(yaml.get("version"));
        return new PluginMetaFile(name.replace(' ', '_'), main, version == null ? "" : version, list(yaml.get("depend")),
                list(yaml.get("softdepend")), list(yaml.get("loadbefore")), defaults);
    }

    private static String text(Object value) { return value == null ? null : String.valueOf(value); }

    private static List<String> list(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> items) for (Object item : items) out.add(String.valueOf(item));
        else if (value != null) out.add(String.valueOf(value));
        return out;
    }

    @Override
    public String getName() { return name; }

    @Override
    public String getVersion() { return version; }
}
