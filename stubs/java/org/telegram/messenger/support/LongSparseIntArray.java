// Stand-in for the framework's long-to-int map: the read-up-to message id per dialog.
package org.telegram.messenger.support;

import java.util.HashMap;

public class LongSparseIntArray {
    private final HashMap<Long, Integer> values = new HashMap<>();

    public int get(long key, int valueIfKeyNotFound) {
        Integer value = values.get(key);
        return value != null ? value : valueIfKeyNotFound;
    }

    public void put(long key, int value) {
        values.put(key, value);
    }
}
