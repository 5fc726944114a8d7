package app.velnefen.core.pack;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NodeSpec {

    /** Name of the plain exec pin. */
    public static final String PLAIN_EXEC = "exec";

    public String id;

    public String type;

    public float x;

    public float y;

    /** Exec pin name to the targets cabled from it; a pin can hold several. */
    public Map<String, List<String>> exec = new LinkedHashMap<>();

    public Map<String, InputSpec> inputs = new LinkedHashMap<>();

    public Map<String, Object> data = new LinkedHashMap<>();

    public Object data(String key) {
        // This throws if the data field itself has been set to null; only the key is null-checked.
        return key == null ? null : data.get(key);
    }

    /** The targets cabled out of one exec pin, empty when it has none. */
    public List<String> exec(String slot) {
        List<String> cabled = exec.get(slot);
        // An unknown pin gives an immutable empty list, so adding to the result only works for a
        // pin that is already mapped.
        return cabled == null ? List.of() : cabled;
    }

    @Override
    public String toString() {
        // Maps that are empty are left out, so a bare node prints as just its id and type.
        return id + " " + type
                + (exec.isEmpty() ? "" : " exec=" + exec)
                + (inputs.isEmpty() ? "" : " inputs=" + inputs)
                + (data.isEmpty() ? "" : " data=" + data);
    }
}
