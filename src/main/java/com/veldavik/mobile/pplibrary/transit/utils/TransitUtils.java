package com.veldavik.mobile.pplibrary.transit.utils;

import com.veldavik.mobile.pplibrary.utils.Utils;

/**
 * Transit ticket checks and the data a ticket's QR code carries.
 */
public final class TransitUtils {

    private TransitUtils() {
    }

    /**
     * A ticket is secure on this device only when it was bought from this installation, that is
     * when its app_uuid is this installation's id.
     */
    public static boolean checkSessionSecurity(PTransitSession session) {
        return session != null && Utils.getInstallationId().equals(session.getAppUuid());
    }

    /**
     * The session string a validator reads from the QR code, with the session's MAC in front when
     * QR authentication is on.
     */
    public static String getQrData(PTransitSession session, boolean qrAuthenticationEnabled) {
        return session.getSessionStringToSend("", qrAuthenticationEnabled);
    }
}
