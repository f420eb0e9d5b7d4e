package torvevel.com.hotspotsdk.model;

import java.io.Serializable;

/**
 * The four values of one beacon reply: business id, seconds to the event, percentage and
 * business name. It travels in Bundles and Intents, hence Serializable.
 */
public class BeaconResult<A, B, C, D> implements Serializable {

    private final A first;
    private final B second;
    private final C third;
    private final D fourth;

    public BeaconResult(A first, B second, C third, D fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public C getThird() {
        return third;
    }

    public D getFourth() {
        return fourth;
    }
}
