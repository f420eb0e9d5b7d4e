package torvevel.com.hotspotsdk;

/**
 * Strings shared by the SDK classes
 */
public class SdkConstants {
    /**
     * Tag passed to every android.util.Log call that ApiJson makes.
     */
    public static final String logTag = "com.hotspot.hotspotsdk";
}
