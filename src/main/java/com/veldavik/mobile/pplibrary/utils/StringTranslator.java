package com.veldavik.mobile.pplibrary.utils;

import com.veldavik.mobile.blue.BLuEHelper;

/**
 * A StringTranslator is an implementation of BLuE's StringInterface that, given a Resources id
 * to a string resource, returns the localized string value (found with {@link Strings#get(int)}).
 * */
public class StringTranslator implements BLuEHelper.StringInterface {

    /**
     * Lets BLuE code resolve resource ids through the server string map, falling back to the key
     * name.
     */
    @Override
    public String getString(int resourceId) {
        return Strings.get(resourceId);
    }
}
