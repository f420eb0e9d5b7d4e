package com.veldavik.mobile.pplibrary.activity;

/**
 * Action attached to query error dialogs. When run, it only calls navigateBack on the captured
 * activity.
 */
final /* synthetic */ class PayTicketActivity$$Lambda$2 implements Runnable {
    private final PayTicketActivity activity;

    private PayTicketActivity$$Lambda$2(PayTicketActivity payTicketActivity) {
        this.activity = payTicketActivity;
    }

    public static Runnable lambdaFactory$(PayTicketActivity payTicketActivity) {
        return new PayTicketActivity$$Lambda$2(payTicketActivity);
    }

    @Override
    public void run() {
        this.activity.navigateBack();
    }
}
