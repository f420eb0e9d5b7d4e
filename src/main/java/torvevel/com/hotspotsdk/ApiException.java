package torvevel.com.hotspotsdk;

/**
 * Thrown by ApiJson when a request to the hotspot server fails. It is a HotSpotException, so the
 * SDK's callers catch both under that name.
 */
public class ApiException extends HotSpotException {
    public ApiException(String detailMessage) {
        super(detailMessage);
    }

    public ApiException(String detailMessage, Exception e) {
        super(detailMessage, e);
    }
}
