// Stand-in for Capacitor's Android runtime (not served by any reachable registry): see README.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object whose puts throw no checked exception. */
public class JSObject extends JSONObject {

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            // Capacitor's JSObject swallows this error, but here a NaN value or a null name
            // throws.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
