package torvevel.com.hotspotsdk;

/**
 * A simple callback taking three int values, with a void return value.
 */
public interface TripleValueCallback {
    /**
     * Three ints passed in order. The interface gives them no meaning itself.
     */
    void report(int valueOne, int valueTwo, int valueThree);
}
