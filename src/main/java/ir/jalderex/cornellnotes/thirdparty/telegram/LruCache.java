/*
 * A least-recently-used cache with String keys and a size budget. sizeOf measures each entry
 * (1 by default); put evicts the oldest entries until the total fits maxSize. Keys may carry a
 * filter after '@' ("scope/id@side"): getFilterKeys(prefix) lists the filters cached for one
 * prefix, from a side index kept in step on put, remove and eviction.
 */
package ir.jalderex.cornellnotes.thirdparty.telegram;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<T> {
    private final LinkedHashMap<String, T> map = new LinkedHashMap<>(0, 0.75f, true);
    private final HashMap<String, ArrayList<String>> filters = new HashMap<>();
    private final int maxSize;
    private int size;

    public LruCache(int maxSize) {
        if (maxSize <= 0) throw new IllegalArgumentException("maxSize <= 0");
        this.maxSize = maxSize;
    }

    protected int sizeOf(String key, T value) {
        return 1;
    }

    protected void entryRemoved(boolean evicted, String key, T oldValue, T newValue) {
    }

    public final synchronized T get(String key) {
        if (key == null) throw new NullPointerException("key == null");
        return map.get(key);
    }

    public ArrayList<String> getFilterKeys(String key) {
        synchronized (this) {
            ArrayList<String> list = filters.get(key);
            return list == null ? null : new ArrayList<>(list);
        }
    }

    public T put(String key, T value) {
        if (key == null || value == null) throw new NullPointerException("key == null || value == null");
        T previous;
        synchronized (this) {
            size += safeSizeOf(key, value);
            previous = map.put(key, value);
            if (previous != null) size -= safeSizeOf(key, previous);
            else index(key, true);
        }
        if (previous != null) entryRemoved(false, key, previous, value);
        trimToSize(maxSize);
        return previous;
    }

    public final T remove(String key) {
        if (key == null) throw new NullPointerException("key == null");
        T previous;
        synchronized (this) {
            previous = map.remove(key);
            if (previous != null) {
                size -= safeSizeOf(key, previous);
                index(key, false);
            }
        }
        if (previous != null) entryRemoved(false, key, previous, null);
        return previous;
    }

    public final void evictAll() {
        trimToSize(-1);
    }

    public final synchronized int size() {
        return size;
    }

    public final synchronized int maxSize() {
        return maxSize;
    }

    private void trimToSize(int limit) {
        while (true) {
            String key;
            T value;
            synchronized (this) {
                if (size <= limit || map.isEmpty()) break;
                Map.Entry<String, T> eldest = map.entrySet().iterator().next();
                key = eldest.getKey();
                value = eldest.getValue();
                map.remove(key);
                size -= safeSizeOf(key, value);
                index(key, false);
            }
            entryRemoved(true, key, value, null);
        }
    }

    private void index(String key, boolean add) {
        int at = key.indexOf('@');
        if (at < 0) return;
        String prefix = key.substring(0, at), filter = key.substring(at + 1);
        ArrayList<String> list = filters.get(prefix);
        if (add) {
            if (list == null) filters.put(prefix, list = new ArrayList<>());
            list.add(filter);
        } else if (list != null) {
            list.remove(filter);
            if (list.isEmpty()) filters.remove(prefix);
        }
    }

    private int safeSizeOf(String key, T value) {
        int result = sizeOf(key, value);
        if (result < 0) throw new IllegalStateException("Negative size: " + key + "=" + value);
        return result;
    }
}
