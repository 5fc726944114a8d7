// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.attribute;

public interface AttributeInstance {
    double getValue();
}
