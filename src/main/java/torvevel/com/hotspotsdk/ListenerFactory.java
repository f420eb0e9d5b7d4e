/*
 * Factory interface whose create() returns a TickListener of type T.
 */
package torvevel.com.hotspotsdk;

public interface ListenerFactory<T extends TickListener> {
    T create();
}
