// Stand-in for the AdvancedLib menu library, written from this project's calls.
package me.GUSTRUY.AdvancedLib.api.gui.core;

import java.util.Map;

/** Something a menu draws: what sits in each of its slots, by slot index. */
public interface Component {

    /** The component's slots, counted from 0 in its own space; a missing slot is empty. */
    Map<Integer, SlotContent> render();
}
