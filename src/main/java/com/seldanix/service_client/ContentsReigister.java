/*
 * Holds string key-value pairs for one content in a map; setting a key again replaces its value,
 * and an unknown key reads back as null.
 */
package com.seldanix.service_client;

import java.util.HashMap;
import java.util.Map;

public class ContentsReigister {
    /**
     * One content's string values, e.g. TvRevision.
     */
    public static class contentPackage {
        private final Map<String, String> mStringValues = new HashMap<String, String>();

        public void putStringValue(String key, String value) {
            mStringValues.put(key, value);
        }

        public String getStringValue(String key) {
            return mStringValues.get(key);
        }
    }
}
