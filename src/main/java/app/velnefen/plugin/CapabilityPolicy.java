package app.velnefen.plugin;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Which capabilities a pack receives. The standard policy grants
 * {@link #DEFAULT_GRANT}, {@link #permissive} grants everything in
 * {@link #KNOWN}, and per pack entries can widen the grant for one pack.
 */
public final class CapabilityPolicy {

    /** Granted to every pack that asks for it. */
    public static final List<String> DEFAULT_GRANT =
            List.of("world.modify", "player.inventory", "chat.broadcast", "net.event", "entity.modify", "event.cancel", "world.effects");

    /** Everything a pack can ask for. {@link #permissive} grants all of these. */
    public static final List<String> KNOWN = List.of(
            "world.modify", "player.inventory", "player.state", "chat.broadcast",
            "command.player", "command.console", "net.event", "economy", "entity.modify",
            "event.cancel", "world.effects");

    private final Set<String> global;
    private final Map<String, Set<String>> perPack;

    public CapabilityPolicy(Collection<String> global, Map<String, Set<String>> perPack) {
        this.global = lower(global);
        // A null map means no per pack extras; the map is kept as given, not normalized or copied.
        this.perPack = perPack == null ? Map.of() : perPack;
    }

    /** The default: {@link #DEFAULT_GRANT}, no per pack additions. */
    public static CapabilityPolicy standard() {
        return new CapabilityPolicy(DEFAULT_GRANT, Map.of());
    }

    /** Grants everything in {@link #KNOWN}. */
    public static CapabilityPolicy permissive() {
        return new CapabilityPolicy(KNOWN, Map.of());
    }

    /** The grant for one pack, including its per pack extras. */
    public Set<String> grant(String packId, Collection<String> declared) {
        return grant(packId, declared, true);
    }

    /**
     * The grant for one pack: the declared capabilities that the policy allows.
     *
     * {@code consentExtrasToPack} decides whether the pack's per pack entries
     * are added to the globally allowed capabilities.
     */
    public Set<String> grant(String packId, Collection<String> declared, boolean consentExtrasToPack) {
        Set<String> allowed = new LinkedHashSet<>(global);
        // Per pack entries are looked up by the lower-cased pack id, so a map whose keys are not
        // already lower case never matches.
        Set<String> extra = consentExtrasToPack ? perPack.get(key(packId)) : null;
        if (extra != null) {
            // Extras only widen the allowed set; a pack still receives nothing it did not declare.
            allowed.addAll(lower(extra));
        }
        Set<String> granted = new LinkedHashSet<>();
        // Declared names are trimmed and lower-cased first, so " World.Modify " matches
        // "world.modify" and a duplicate is granted once.
        for (String capability : lower(declared)) {
            if (allowed.contains(capability)) {
                granted.add(capability);
            }
        }
        return granted;
    }

    /** The capabilities declared but not granted. */
    public Set<String> deny(String packId, Collection<String> declared) {
        return deny(packId, declared, true);
    }

    /** See {@link #grant(String, Collection, boolean)} for {@code consentExtrasToPack}. */
    public Set<String> deny(String packId, Collection<String> declared, boolean consentExtrasToPack) {
        // Denied is the normalized declared set minus the grant, so grant and deny together always
        // cover exactly the declared capabilities.
        Set<String> denied = new LinkedHashSet<>(lower(declared));
        denied.removeAll(grant(packId, declared, consentExtrasToPack));
        return denied;
    }

    /** True when extra allowances are configured for this pack. */
    public boolean hasExtras(String packId) {
        Set<String> extra = perPack.get(key(packId));
        return extra != null && !extra.isEmpty();
    }

    private static String key(String packId) {
        // A null id maps to the empty key, which only matches a per pack entry stored under "".
        return packId == null ? "" : packId.toLowerCase(Locale.ROOT);
    }

    /**
     * Drops nulls and blank entries and keeps first-seen order, so grants come back in declaration
     * order.
     */
    static Set<String> lower(Collection<String> values) {
        Set<String> out = new LinkedHashSet<>();
        if (values == null) return out;
        for (String value : values) {
            if (value == null) continue;
            String clean = value.trim().toLowerCase(Locale.ROOT);
            if (!clean.isEmpty()) out.add(clean);
        }
        return out;
    }
}
