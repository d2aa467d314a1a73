/*
 * Takes a local copy of a Hazelcast MultiMap when constructed, holding each key's values in a
 * HashSet so duplicates collapse. Later reads and writes touch only the copy, never the source.
 */
package com.melrelix.core;

import com.hazelcast.core.MultiMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MultiMapClone<K,V>
{
    private Map<K,Set<V>> keyValues = new HashMap<>();

    public MultiMapClone(MultiMap<K,V> source)
    {
        for (K key : source.keySet())
        {
            Set<V> values = new HashSet<>();
            values.addAll(source.get(key));
            keyValues.put(key, values);
        }
    }

    public boolean containsEntry(K key, V value)
    {
        Set<V> values = keyValues.get(key);
        return values != null ? values.contains(value) : false;
    }

    public boolean containsKey(K key)
    {
        return keyValues.containsKey(key);
    }

    public Collection<V> get(K key)
    {
        // Returns the live set or null, so changes to the returned set change the clone.
        return keyValues.get(key);
    }

    public Set<K> keySet()
    {
        return keyValues.keySet();
    }

    public boolean put(K key, V value)
    {
        Set<V> values = keyValues.get(key);
        if (values == null) {keyValues.put(key,values = new HashSet<>());}
        return values.add(value);
    }

    public Collection<V> remove(K key)
    {
        return keyValues.remove(key);
    }

    public boolean remove(K key, V value)
    {
        Set<V> values = keyValues.get(key);
        if (values == null) {return false;}
        boolean removed = values.remove(value);
        // A key left with no values is dropped, so containsKey returns false for it.
        if (removed && values.isEmpty()) {keyValues.remove(key);}
        return removed;
    }
}
