// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.entity;

import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.Attribute;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Entity {
    double getHealth();

    void setHealth(double health);

    AttributeInstance getAttribute(Attribute attribute);

    Player getKiller();

    boolean addPotionEffect(PotionEffect effect);

    void removePotionEffect(PotionEffectType type);
}
