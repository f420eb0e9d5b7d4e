package torvevel.com.hotspotsdk.model;

/**
 * A pair. Callers read it as key/value, as first/second, or, for visit counts, as id and park
 * details.
 */
public class VisitCountEntry<K, V> {

    private final K first;
    private final V second;

    public VisitCountEntry(K first, V second) {
        this.first = first;
        this.second = second;
    }

    public K getFirst() {
        return first;
    }

    public V getSecond() {
        return second;
    }

    public K getKey() {
        return first;
    }

    public V getValue() {
        return second;
    }

    public V getParkDetails() {
        return second;
    }
}
