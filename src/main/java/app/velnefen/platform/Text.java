package app.velnefen.platform;

import app.velnefen.core.value.Values;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Text parsing for the panel: ampersand codes and {@code &#rrggbb} hex colors. Section-sign input
 * is translated to the ampersand form on the way in.
 */
public final class Text {

    /**
     * One shared serializer with '&' as the code character and hex colors enabled; of() and
     * legacy() both use it, so they agree on format.
     */
    private static final LegacyComponentSerializer LEGACY =
            LegacyComponentSerializer.builder().character('&').hexColors().build();

    private Text() {}

    /** Parse a panel string into a component. Non-string input stringifies first. */
    public static Component of(Object value) {
        if (value instanceof Component component) return component;
        String raw = Values.asString(value);
        // Empty input skips the serializer and yields the empty component.
        if (raw.isEmpty()) return Component.empty();
        // Legacy section input still works; translate it to the panel's ampersand form.
        return LEGACY.deserialize(raw.replace('§', '&'));
    }

    /** An item display name: same parsing, with italic switched off. */
    public static Component item(Object value) {
        // Item names render italic by default, so italic is switched off explicitly.
        return of(value).decoration(TextDecoration.ITALIC, false);
    }

    /** Render a component back to panel/ampersand form. */
    public static String legacy(Component component) {
        // A null component renders as the empty string rather than failing.
        return component == null ? "" : LEGACY.serialize(component);
    }

    /** Render a panel string as section-sign legacy text. */
    public static String section(Object value) {
        // Passes through of(), so ampersand input comes out in section-sign form.
        return LegacyComponentSerializer.legacySection().serialize(of(value));
    }

    /** Strip every code. */
    public static String plain(Object value) {
        return PlainTextComponentSerializer.plainText().serialize(of(value));
    }
}
