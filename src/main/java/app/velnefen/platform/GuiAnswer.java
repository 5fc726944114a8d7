package app.velnefen.platform;

/**
 * A value a GUI question is answered with. It takes answers only while live; once retired, answering
 * does nothing, so an old dialog can never answer a new one.
 */
public final class GuiAnswer {

    private final String what;
    /**
     * Null both before any answer and when null itself was the answer; answered() tells the two
     * apart.
     */
    private Object value;
    private boolean answered;
    private boolean live = true;

    /** @param what what the answer is for; null reads as "the question" */
    public GuiAnswer(String what) {
        this.what = what == null ? "the question" : what;
    }

    /** What this answers. */
    public String what() {
        return what;
    }

    /** True until the answer is retired. */
    public boolean live() {
        return live;
    }

    /** True once an answer has been taken. */
    public boolean answered() {
        return answered;
    }

    /** The answer, or null when there is none. */
    public Object value() {
        return value;
    }

    /**
     * Takes the answer, replacing any earlier one.
     *
     * @return false when the answer is no longer live
     */
    public boolean answer(Object answer) {
        // A retired answer keeps whatever value it held, so readers still see the last answer
        // taken.
        if (!live) {
            return false;
        }
        value = answer;
        // Stays true even when the answer given was null.
        answered = true;
        return true;
    }

    /** Kills the answer. */
    public void retire() {
        live = false;
    }
}
