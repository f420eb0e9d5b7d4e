/*
 * Pairs a display label with an amount in cents. toString returns the label, so widgets that
 * render items through toString show the label while code reads the amount from getValueInCents.
 */
package com.veldavik.mobile.pplibrary.utils;

public class PRechargeOption {

    private final String displayValue;
    private int valueInCents;

    public PRechargeOption(final String displayValue, int valueInCents) {
        this.displayValue = displayValue;
        setValueInCents(valueInCents);
    }

    @Override
    public String toString() {
        return displayValue;
    }

    public int getValueInCents() {
        return valueInCents;
    }

    private void setValueInCents(int valueInCents) {
        this.valueInCents = valueInCents;
    }

}
