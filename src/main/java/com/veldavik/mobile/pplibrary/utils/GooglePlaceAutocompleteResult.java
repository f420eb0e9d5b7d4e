package com.veldavik.mobile.pplibrary.utils;

/**
 * A place suggestion of the map search: the place id and its description.
 */
public class GooglePlaceAutocompleteResult {

    private final String id;
    private final String description;

    public GooglePlaceAutocompleteResult(String id, String description) {
        this.id = id;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }
}
