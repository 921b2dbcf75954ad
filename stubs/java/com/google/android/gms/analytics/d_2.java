// Stand-in for the Google Analytics (v4) event hit builder: category b(), action a(String),
// value a(long), custom fields a(key, value); a() builds the hit's map.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class d_2 {
    private final Map<String, String> hit = new LinkedHashMap<>();

    public d_2() {
        hit.put("type", "event");
    }

    /** Category. */
    public d_2 b(String category) {
        hit.put("category", category);
        return this;
    }

    /** Action. */
    public d_2 a(String action) {
        hit.put("action", action);
        return this;
    }

    /** Value. */
    public d_2 a(long value) {
        hit.put("value", Long.toString(value));
        return this;
    }

    /** A custom field. */
    public d_2 a(String key, String value) {
        hit.put(key, value);
        return this;
    }

    /** Builds the hit. */
    public Map<String, String> a() {
        return new LinkedHashMap<>(hit);
    }
}
