package com.veldavik.mobile.pplibrary.classes;

/**
 * A spinner entry: the name shown and the value it stands for.
 */
public class CustomSpinnerItem<N, V> {

    private final N name;
    private final V value;

    public CustomSpinnerItem(N name, V value) {
        this.name = name;
        this.value = value;
    }

    public N getName() {
        return name;
    }

    public V getValue() {
        return value;
    }
}
