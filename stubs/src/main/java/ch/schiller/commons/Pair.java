// Stand-in for the maker's commons library (ch.schiller.commons.Pair): two values that stay together.
package ch.schiller.commons;

public final class Pair<K, V> extends ImmutablePair<K, V> {

    private Pair(final K key, final V value) {
        super(key, value);
    }

    public static <K, V> Pair<K, V> of(final K key, final V value) {
        return new Pair<>(key, value);
    }
}
