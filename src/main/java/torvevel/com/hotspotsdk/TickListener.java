/*
 * Callback that TickHandler invokes with each tick result; as a Serializable subtype,
 * implementations must be serializable too.
 */
package torvevel.com.hotspotsdk;

import java.io.Serializable;

import torvevel.com.hotspotsdk.model.BeaconResult;

public interface TickListener extends Serializable {
    void didReturnFromBeaconTick(
            BeaconResult<Integer, Integer, Integer, String> result);
}
