/* Stand-in for the Minecraft server's API: one attribute of one entity. */
package org.bukkit.attribute;

/** A base value; the stand-in has no modifiers, so the effective value is the base. */
public class AttributeInstance {
    private final Attribute attribute;
    private double base;

    public AttributeInstance(Attribute attribute, double base) {
        this.attribute = attribute;
        this.base = base;
    }

    public Attribute getAttribute() { return attribute; }

    public double getBaseValue() { return base; }

    public void setBaseValue(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new IllegalArgumentException("attribute value must be finite: " + value);
        }
        this.base = value;
    }

    /** The effective value (base plus modifiers; there are none here). */
    public double getValue() { return base; }
}
