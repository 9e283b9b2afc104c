// Stand-in for the Fetch download library's Extras: the caller's own values of a request.
package com.tonyodev.fetch2core;

import java.util.Map;

public class Extras {
    private final Map<String, String> map;

    public Extras(Map<String, String> map) {
        this.map = map;
    }

    public String getString(String key, String defaultValue) {
        String value = map.get(key);
        return value == null ? defaultValue : value;
    }
}
