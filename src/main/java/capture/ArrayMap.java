/*
 * Keeps key-value pairs in a packed array in insertion order and finds keys by a linear scan,
 * first by identity and then by equals. put either appends a new entry or, when deduplication is
 * on, overwrites the value of a key already present. remove shifts later entries down, so slots 0
 * to count-1 stay filled. entrySet hands its iterator the current array and count, and that
 * iterator does not support removal.
 */
package capture;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ArrayMap<K, V> extends AbstractMap<K, V> implements Map<K, V> {
    
    final class EntrySet<K, V> extends AbstractSet<Entry<K, V>> {
        
        final class EntryIterator implements Iterator {
            private int index = 0;
            private int visited = 0;
            
            public EntryIterator() {
            }
            
            @Override
            public boolean hasNext() {
                return visited < count;
            }
            
            @Override
            public Entry<K, V> next() {
                return nextEntry();
            }
            
            public Entry<K, V> nextEntry() {
                // hasNext is bounded by visited, not index, so index may step past null slots
                // while visited counts only the entries returned.
                MapEntry entry = entries[index++];
                while (entry == null)
                    entry = entries[index++];
                visited++;
                return entry;
            }
            
            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        }
        
        private final MapEntry<K, V>[] entries;
        
        private final int count;
        
        public EntrySet(final MapEntry<K, V>[] entries, final int count) {
            this.entries = entries;
            this.count = count;
        }
        
        @Override
        public Iterator<Entry<K, V>> iterator() {
            return new EntryIterator();
        }
        
        @Override
        public int size() {
            return count;
        }
        
    }
    
    class MapEntry<K, V> implements Entry<K, V> {
        public final K key;
        public V value;
        
        public MapEntry(final K key, final V value) {
            this.key = key;
            this.value = value;
        }
        
        @Override
        public final K getKey() {
            return key;
        }
        
        @Override
        public final V getValue() {
            return value;
        }
        
        @Override
        public final V setValue(final V value) {
            final V old = this.value;
            this.value = value;
            return old;
        }
    }
    
    /**
     * Number of filled slots at the front of entries; slots at or past count hold null.
     */
    private int count = 0;
    private MapEntry[] entries;
    /**
     * When false, put skips the lookup and always appends, so one key can hold several entries,
     * and get or remove act on the first match.
     */
    private boolean    deduplicate = true;
    
    public ArrayMap() {
        this(16);
    }
    
    public ArrayMap(final int initialCapacity) {
        this(initialCapacity, true);
    }
    
    public ArrayMap(final int initialCapacity, final boolean deduplicateKeys) {
        deduplicate = deduplicateKeys;
        entries = new MapEntry[initialCapacity];
    }
    
    public ArrayMap(final Map<K, V> original) {
        // Leaves eight spare slots past the copied size, with at least 16, so a 20-entry map gets
        // capacity 28.
        this(Math.max(16, original.size() + 8));
        for (final Entry<K, V> entry : original.entrySet())
            this.put(entry.getKey(), entry.getValue());
    }
    
    @Override
    public void clear() {
        count = 0;
        for (int i = 0; i < entries.length; i++)
            entries[i] = null;
    }
    
    @Override
    public Set<Entry<K, V>> entrySet() {
        // The set keeps this array and count, so a later put that swaps in a bigger array is not
        // seen through it.
        return new EntrySet<K, V>(entries, count);
    }
    
    @Override
    public V get(final Object arg0) {
        final int index = indexOf(arg0);
        return index < 0 ? null : (V)entries[index].value;
    }
    
    @Override
    public V put(final K key, final V value) {
        final int index = deduplicate ? this.indexOf(key) : -1;
        if (index >= 0) {
            return (V)entries[index].setValue(value);
        } else {
            if (count < entries.length) {
                entries[count++] = new MapEntry<K, V>(key, value);
            } else {
                // When the array is full its capacity doubles, for example from 16 to 32. Old
                // entries keep their slots, and the new entry goes at index count.
                final MapEntry[] bigger = new MapEntry[2 * entries.length];
                System.arraycopy(entries, 0, bigger, 0, entries.length);
                bigger[count++] = new MapEntry<K, V>(key, value);
                entries = bigger;
            }
            return null;
        }
    }
    
    @Override
    public V remove(final Object key) {
        final int index = this.indexOf(key);
        if (index < 0) return null;
        final MapEntry old = entries[index];
        // Removing b from [a, b, c] leaves count 2, copies c into slot 1 and nulls slot 2, so
        // insertion order holds with no gaps.
        count--;
        for (int i = index; i < count; i++)
            entries[i] = entries[i + 1];
        entries[count] = null;
        return (V)old.value;
    }
    
    @Override
    public int size() {
        return count;
    }
    
    /**
     * Returns the first matching slot below count, or -1. The identity pass runs first, so the
     * very same key object wins over an earlier equal one.
     */
    private int indexOf(final Object key) {
        for (int i = 0; i < count; i++)
            if (entries[i].key == key) return i;
        for (int i = 0; i < count; i++)
            if (entries[i].key.equals(key)) return i;
        return -1;
    }
    
}
