package com.veldavik.mobile.pplibrary.utils;

/**
 * A state of the citation portal's state list. toString gives the name shown in a spinner.
 */
public class PState {

    private final int id;
    private final String name;
    private final String abbr;

    public PState(int id, String name, String abbr) {
        this.id = id;
        this.name = name;
        this.abbr = abbr;
    }

    public int getId() {
        return id;
    }

    public String getAbbr() {
        return abbr;
    }

    @Override
    public String toString() {
        return name;
    }
}
