package torvevel.com.hotspotsdk.model;

import java.io.Serializable;

/**
 * One review: the review itself, its question and the reviewed business's profile. It is passed to
 * the feedback dialog as a fragment argument, hence Serializable.
 */
public class ReviewEntry<A, B, C> implements Serializable {

    private final A first;
    private final B second;
    private final C third;

    public ReviewEntry(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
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

    public A getFeedback() {
        return first;
    }

    public C getProfile() {
        return third;
    }
}
