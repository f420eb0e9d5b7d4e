/*
 * Checked exception with three constructors: a message, no message, or a message wrapping an
 * underlying cause.
 */
package torvevel.com.hotspotsdk;

public class HotSpotException extends Exception {
	public HotSpotException(String detailMessage) {
		super(detailMessage);
	}

	public HotSpotException() {
		super();
	}

	public HotSpotException(String detailMessage, Exception e) {
		super(detailMessage, e);
	}
}
