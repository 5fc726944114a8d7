// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.inventory.meta.components;

import java.util.List;

public interface CustomModelDataComponent {
    List<Float> getFloats();

    void setFloats(List<Float> floats);
}
