/*
 * Client-side Handler for the reply Messenger a client registers with HotspotBeaconService. For
 * MSG_TICK it reads the BeaconResult stored under TICK_DATA and passes it to the listener; other
 * messages go to Handler's default handling.
 */
package torvevel.com.hotspotsdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import torvevel.com.hotspotsdk.model.BeaconResult;

public class TickHandler<T extends TickListener> extends Handler
{
    private T listener;

    public TickHandler(T listener)
    {
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case HotspotBeaconService.MSG_TICK:
                Bundle bundle = msg.getData();
                BeaconResult<Integer, Integer, Integer, String> tickData =
                        (BeaconResult<Integer, Integer, Integer, String>)bundle.getSerializable("TICK_DATA");

                // The listener runs on the thread of this handler's looper.
                this.listener.didReturnFromBeaconTick(tickData);
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
