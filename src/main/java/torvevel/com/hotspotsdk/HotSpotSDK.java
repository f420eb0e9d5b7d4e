package torvevel.com.hotspotsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import torvevel.com.hotspotsdk.model.VisitCountEntry;

/**
 * HotSpotSDK is responsible for configuration of the sdk.  It starts the
 * service and provides any data that might be required by the service.
 * It also handles logging of sdk information.
 */
public class HotSpotSDK {
	public static final String FEEDBACK_FRAGMENT="FEEDBACK_FRAGMENT";

	private static HotSpotSDK instance;
	private static Context context;
	private Intent serviceIntent=null;
	private Context boundContext=null;
	private VisitCountEntry<String,String> uidKeyPair=null;

	Messenger serviceMessenger=null;
	Messenger replyMessenger=null;
	boolean bound;

	private ServiceConnection serviceConnection=new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.i("com.hotspot.hotspotsdk", "HotSpotSDK.onServiceConnected - ENTER");
            serviceMessenger=new Messenger(service);
            try {
            		// Send the handler to the service so that it can reply back
                    Message msg = Message.obtain(null, HotspotBeaconService.MSG_REGISTER_CLIENT);
                    // The reply messenger is sent first so any answer to the later messages
                    // already has somewhere to go.
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);

                    // Pass the hspk uid and key to the service
                    Bundle b=new Bundle();
                    // uidKeyPair is set in startMonitoring before binding, so it is filled in by
                    // the time this callback runs.
                    b.putString("HSPK_UID", uidKeyPair.getKey());
                    b.putString("KEY", uidKeyPair.getValue());
                    msg = Message.obtain(null, HotspotBeaconService.MSG_SET_CREDENTIALS);
                    msg.setData(b);
                    serviceMessenger.send(msg);

                    // Have service start scanning
                    msg = Message.obtain(null, HotspotBeaconService.MSG_START_TRACKING);
                    serviceMessenger.send(msg);
            } catch (RemoteException e) {
            	     // A failed send skips the messages after it, so the service may be left
            	     // without key data or without a start request.
            	     Log.e("com.hotspot.hotspotsdk", "Could not communicate with HotspotBeaconService", e);
            }
            Log.i("com.hotspot.hotspotsdk", "HotSpotSDK.onServiceConnected - EXIT");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        		Log.i("com.hotspot.hotspotsdk", "HotSpotSDK.onServiceDisconnected - ENTER");
            // Clearing this makes doUnbindService skip its final message. bound stays true, so
            // unbindService is still called.
            serviceMessenger = null;
            Log.i("com.hotspot.hotspotsdk", "HotSpotSDK.onServiceDisconnected - EXIT");
        }
    };

	private HotSpotSDK(Context c) {
		context=c;
	}

	/**
	 * The context is replaced on every call, even when the instance already exists. getContext
	 * returns the most recent one.
	 */
	public static HotSpotSDK getInstance(Context c) {
		if(instance==null) {
			instance=new HotSpotSDK(c);
		}
		context=c;
		return instance;
	}

	public <T extends TickListener> void startMonitoring(String key, String uid, ListenerFactory<T>  handlerFactory) {
		Log.i("com.hotspot.hotspotsdk", "HotSpotSDK.startMonitoring - ENTER");

		try {
			// Repeat calls do nothing while bound. The key, uid and factory from later calls are
			// ignored until cleanup runs.
			if(!bound) {
				// Save the available hspk information so it can
				// be passed to the service on bind
				uidKeyPair=new VisitCountEntry<String,String>(uid, key);

				// Handles messages handed back from the service
				replyMessenger=new Messenger(new TickHandler(handlerFactory.create()));

				// Start the service
				context.startService((new Intent(context, HotspotBeaconService.class)));

				// Now bind to the service
				doBindService();

			}
		} catch(Exception e) {
			// Failures are only logged, and the caller is not told.
			Log.e("com.hotspot.hotspotsdk", e.getMessage(), e);
		}
		Log.i("com.hotspot.hotspotsdk", "HotSpotSDK.startMonitoring - EXIT");
	}

	public void startMonitoring(String key, String uid) {
		startMonitoring(key, uid, new TickLogger.TickLoggerFactory());
	}

	public void cleanup() {
		Log.i("com.hotspot.hotspotsdk", "HotSpotSDK.cleanup - ENTER");
		doUnbindService();
		Log.i("com.hotspot.hotspotsdk", "HotSpotSDK.cleanup - EXIT");
	}

	void doBindService() {
		Log.i("com.hotspot.hotspotsdk", "HotSpotSDK.doBindService - ENTER");
		boundContext=context;
		boundContext.bindService(new Intent(boundContext, HotspotBeaconService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		bound=true;
		Log.i("com.hotspot.hotspotsdk", "HotSpotSDK.doBindService - EXIT");
	}

	void doUnbindService() {
		Log.i("com.hotspot.hotspotsdk", "HotSpotSDK.doUnbindService - ENTER");
		if(bound) {
			if(serviceMessenger!=null) {
				try {
					// This is sent before unbindService, while the messenger can still reach the
					// service.
					Message msg = Message.obtain(null, HotspotBeaconService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = replyMessenger;
					serviceMessenger.send(msg);
	            } catch (RemoteException e) {
	                // There is nothing special we need to do if the service
	                // has crashed.
	            }
			}
			boundContext.unbindService(serviceConnection);
			bound=false;
		}
		Log.i("com.hotspot.hotspotsdk", "HotSpotSDK.doUnBindService - EXIT");
	}

	public static Context getContext() {
		return context;
	}
}
