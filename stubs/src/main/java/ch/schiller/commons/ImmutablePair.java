// Stand-in for the maker's commons library (ch.schiller.commons.ImmutablePair): two values that stay together.
package ch.schiller.commons;

public class ImmutablePair<K, V> {

    private final K key;
    private final V value;

    public ImmutablePair(final K key, final V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return this.key;
    }

    public V getValue() {
        return this.value;
    }
}
