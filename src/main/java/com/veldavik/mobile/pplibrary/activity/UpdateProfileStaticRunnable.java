/*
 * Stateless Runnable that calls the static SessionActivity.lambdaUpdateProfile2, so no activity
 * instance is needed.
 */
package com.veldavik.mobile.pplibrary.activity;

final class UpdateProfileStaticRunnable implements Runnable {

    /**
     * Built once at class initialization. Every create call returns this same object.
     */
    private static final UpdateProfileStaticRunnable instance = new UpdateProfileStaticRunnable();

    private UpdateProfileStaticRunnable() {
    }

    public static Runnable create() {
        return instance;
    }

    @Override
    public void run() {
        SessionActivity.lambdaUpdateProfile2();
    }
}
