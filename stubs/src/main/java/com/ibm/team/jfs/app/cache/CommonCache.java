/*
 * Stand-in for the repository server's shared cache (host code that can't be had): a bounded map
 * that drops its least recently used entries.
 */
package com.ibm.team.jfs.app.cache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommonCache {

    private static final int MAX_ENTRIES = 1000;

    private final Map<String, Object> entries = Collections.synchronizedMap(new LinkedHashMap<String, Object>(16, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
            return size() > MAX_ENTRIES;
        }
    });

    public Object get(String key) {
        return entries.get(key);
    }

    public void put(String key, Object value) {
        entries.put(key, value);
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
