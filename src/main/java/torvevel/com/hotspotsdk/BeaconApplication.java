/*
 * An Application that, on process start, sets up an AltBeacon RegionBootstrap for one beacon UUID
 * with any major and minor value. When the library reports entry into that region, didEnterRegion
 * starts HotspotBeaconService. The determine-state and exit callbacks do nothing.
 */
package torvevel.com.hotspotsdk;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

/**
 * Watches the beacon UUID region from process start and starts HotspotBeaconService from
 * didEnterRegion(Region).
 */
public class BeaconApplication extends Application implements BootstrapNotifier
{
    private static final String TAG = "ReferenceApplication";

    private final String beaconUuid = "F116D80F-1E79-4334-857E-9AEB12CD8D06";
    /**
     * Kept in a field so the bootstrap stays referenced for the life of the application.
     */
    private RegionBootstrap startupManager;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The null second and third identifiers match any major and minor value under this UUID.
        Region region = new Region("com.example.backgroundRegion", Identifier.parse(beaconUuid), null, null);
        startupManager = new RegionBootstrap(this, region);
    }

/////////////////////////////////////////////////////////////////////////////////////////////////////
// BootstrapNotifier Interface Implementation
/////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void didEnterRegion(Region region)
    {
        Log.d(TAG, "did enter region.");

        Intent intent = new Intent(this, HotspotBeaconService.class);
        // Starting the service runs its onStartCommand, which does not begin scanning itself;
        // scanning starts through startTracking.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startService(intent);
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region)
    {
    }

    @Override
    public void didExitRegion(Region region)
    {
    }
}
