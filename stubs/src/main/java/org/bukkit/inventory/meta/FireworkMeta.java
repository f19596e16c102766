/* Stand-in for the Minecraft server's API: the meta of a firework rocket (its bursts and how
 * long it flies). */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.FireworkEffect;

public class FireworkMeta extends ItemMeta {
    private List<FireworkEffect> effects = new ArrayList<>();
    private int power = 1;

    public FireworkMeta() {
    }

    public void addEffect(FireworkEffect effect) {
        if (effect == null) throw new IllegalArgumentException("firework effect is null");
        effects.add(effect);
    }

    /** A copy of the bursts, in the order they were added. */
    public List<FireworkEffect> getEffects() {
        return new ArrayList<>(effects);
    }

    /** How long the rocket flies before it bursts, 0 to 127. */
    public void setPower(int power) {
        if (power < 0 || power > 127) throw new IllegalArgumentException("firework power " + power);
        this.power = power;
    }

    public int getPower() {
        return power;
    }

    @Override
    public FireworkMeta clone() {
        FireworkMeta copy = (FireworkMeta) super.clone();
        copy.effects = new ArrayList<>(effects);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && effects.equals(((FireworkMeta) o).effects)
                && power == ((FireworkMeta) o).power;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), effects, power);
    }

    @Override
    public String toString() {
        return (super.toString() + " power=" + power + " effects=" + effects).trim();
    }
}
