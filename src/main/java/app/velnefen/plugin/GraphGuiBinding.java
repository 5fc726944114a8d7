package app.velnefen.plugin;

import app.velnefen.core.graph.CompiledNode;
import app.velnefen.core.ui.GuiElement;
import app.velnefen.core.ui.GuiSpec;
import app.velnefen.core.value.Values;
import app.velnefen.platform.GuiAnswer;
import app.velnefen.platform.GuiBinding;
import app.velnefen.platform.GuiClick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.bukkit.entity.Player;

/**
 * Answers the server GUI's questions by running an entity's graph.
 *
 * <p>Questions (whether an element is shown, what a list holds) reach trigger nodes, each run
 * behind its own {@link GuiAnswer}; the first listener that answers settles the question. Clicks
 * and closes are fired to the listeners without waiting for a reply.
 *
 * <p>Listeners which name a different element are passed over before they are ever run.
 */
public final class GraphGuiBinding implements GuiBinding {

    /** The data key under which listeners name the element they want. */
    public static final String ELEMENT_SETTING = "element";

    private final Supplier<PackRegistry> registry;
    private final String guiId;

    /**
     * @param registry re-read at every use
     * @param guiId    the registry key of the gui entity this binds
     */
    public GraphGuiBinding(final Supplier<PackRegistry> registry, final String guiId) {
        if (registry == null || guiId == null || guiId.isEmpty()) {
            throw new IllegalArgumentException("a binding needs a registry and the gui id");
        }
        this.registry = registry;
        this.guiId = guiId;
    }

    /** The id of the gui this binds. */
    public String guiId() {
        return guiId;
    }

    /** The bound entity as the registry holds it right now, or {@code null}. */
    public LoadedEntity entity() {
        final PackRegistry reg = registry.get();
        final LoadedEntity entity = reg == null ? null : reg.gui(guiId);
        return entity != null && entity.graph != null ? entity : null;
    }

    /**
     * The listeners which run for this element.
     *
     * <p>A listener which names an element runs for that element and no other. One which names none
     * runs for every element. Listeners naming the element come first, then the unnamed ones.
     *
     * @param elementId the element id asked about
     */
    static List<CompiledNode> listeners(final LoadedEntity entity, final String type, final String elementId) {
        // The trigger list is returned as is when empty, so callers must not add to it.
        final List<CompiledNode> candidates = entity.graph.triggersOf(type);
        if (candidates.isEmpty()) {
            return candidates;
        }
        final List<CompiledNode> matching = new ArrayList<>(2);
        final List<CompiledNode> unnamed = new ArrayList<>(2);
        for (final CompiledNode node : candidates) {
            // A listener with no setting, or one of only spaces, counts as unnamed and runs for
            // every element.
            final String wanted = Values.asString(node.data(ELEMENT_SETTING)).trim();
            if (wanted.isEmpty()) {
                unnamed.add(node);
            } else if (wanted.equals(elementId)) {
                matching.add(node);
            }
        }
        // With no unnamed listeners the named ones are returned alone, e.g. two named and zero
        // unnamed gives a list of two.
        if (unnamed.isEmpty()) {
            return matching;
        }
        matching.addAll(unnamed);
        return matching;
    }

    private static String idOf(final GuiElement element) {
        // A null element or id becomes the empty string, which only unnamed listeners match.
        return element == null || element.id == null ? "" : element.id;
    }

    /**
     * Asks a question and reads back its answer.
     *
     * <p>The trigger is run once per listener, each behind its own {@link GuiAnswer}, until one of
     * them answers.
     *
     * @param what a description of what is being asked
     * @return the answer, or {@code null} if no listener answered
     */
    private GuiAnswer ask(final LoadedEntity entity, final String type, final String what,
                          final GuiElement element, final Player player) {
        for (final CompiledNode trigger : listeners(entity, type, idOf(element))) {
            // A fresh answer per listener, so a listener that does not answer leaves nothing
            // behind for the next one.
            final GuiAnswer answer = new GuiAnswer(what);
            try {
                Runs.fireOneWith(entity, trigger, GuiAnswer.class, answer,
                        player, guiId, idOf(element), element == null ? "" : element.type);
            } finally {
                // The answer is retired even when the run throws, so a graph holding it cannot
                // answer after the question is settled.
                answer.retire();
            }
            // Later listeners are not run once one answers; the named ones, coming first, win over
            // the unnamed.
            if (answer.answered()) {
                return answer;
            }
        }
        return null;
    }

    @Override
    public boolean visible(final GuiElement element, final Player player) {
        final LoadedEntity entity = entity();
        if (entity == null || element == null) {
            // With no graph or no element the element is shown, so a missing pack never hides
            // parts of a screen.
            return true;
        }
        final GuiAnswer answer = ask(entity, "mcjavapaperplugin/on/gui-show",
                "whether \"" + idOf(element) + "\" is shown", element, player);
        // An unanswered question, or a value that is not a boolean, leaves the element shown.
        return answer == null || Values.asBool(answer.value(), true);
    }

    @Override
    public List<Object> items(final GuiElement element, final Player player) {
        final LoadedEntity entity = entity();
        if (entity == null || element == null) {
            return Collections.emptyList();
        }
        final GuiAnswer answer = ask(entity, "mcjavapaperplugin/on/gui-list",
                "the items of the list \"" + idOf(element) + "\"", element, player);
        // An unanswered list is empty rather than null.
        return answer == null ? Collections.emptyList() : Values.asList(answer.value());
    }

    @Override
    public void click(final GuiClick click) {
        if (click == null) {
            return;
        }
        final LoadedEntity entity = entity();
        if (entity == null) {
            return;
        }
        // Fired to every listener for the clicked element and to every listener naming none.
        for (final CompiledNode trigger : listeners(entity, "mcjavapaperplugin/on/gui-click", click.elementId())) {
            Runs.fireOne(entity, trigger,
                    click.player(),
                    click.guiId(),
                    (double) click.slot(),
                    click.elementId(),
                    click.click(),
                    click.clicked(),
                    click.entry(),
                    (double) click.index());
        }
    }

    @Override
    public void closed(final Player player, final GuiSpec gui) {
        final LoadedEntity entity = entity();
        if (entity == null || player == null) {
            return;
        }
        // A close goes to every close listener; no element is named and the gui spec is not passed
        // on.
        Runs.fire(entity, "mcjavapaperplugin/on/gui-close", player, guiId);
    }
}
