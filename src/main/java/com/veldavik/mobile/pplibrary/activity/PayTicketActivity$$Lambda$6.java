package com.veldavik.mobile.pplibrary.activity;

/**
 * Body of the thread started by confirmPayment, so requestPayment runs off the UI thread.
 */
final /* synthetic */ class PayTicketActivity$$Lambda$6 implements Runnable {
    private final PayTicketActivity activity;

    private PayTicketActivity$$Lambda$6(PayTicketActivity payTicketActivity) {
        this.activity = payTicketActivity;
    }

    public static Runnable lambdaFactory$(PayTicketActivity payTicketActivity) {
        return new PayTicketActivity$$Lambda$6(payTicketActivity);
    }

    @Override
    public void run() {
        this.activity.requestPayment();
    }
}
