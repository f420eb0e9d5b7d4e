/*
 * A TickListener that writes each tick result to the debug log, with a nested factory that
 * produces new instances.
 */
package torvevel.com.hotspotsdk;

import android.util.Log;

import torvevel.com.hotspotsdk.model.BeaconResult;

public class TickLogger implements TickListener {

    /**
     * Implements the raw ListenerFactory, so create() returns TickListener while createLogger()
     * returns the concrete type.
     */
    public static class TickLoggerFactory implements ListenerFactory {
        @Override
        public TickListener create() { return createLogger(); }

        public TickLogger createLogger() {
            return new TickLogger();
        }
    }

    @Override
    public void didReturnFromBeaconTick(BeaconResult<Integer, Integer, Integer, String> result) {
        // The labels read the first value as business id, the second as time to event, the third
        // as percentage and the fourth as business name.
        Log.d("Tick Message: ",
                "Business Name: " + result.getFourth()
                        + "\nBusiness Id: " + String.valueOf(result.getFirst())
                        + "\nTime To Event: " + String.valueOf(result.getSecond())
                        + "\nPercentage: " + String.valueOf(result.getThird()));
    }
}
