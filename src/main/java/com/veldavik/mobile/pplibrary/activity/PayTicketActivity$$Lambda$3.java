package com.veldavik.mobile.pplibrary.activity;

/**
 * Positive action of the confirmation dialog. It calls confirmPayment, which starts a new thread
 * instead of working on this one.
 */
final /* synthetic */ class PayTicketActivity$$Lambda$3 implements Runnable {
    private final PayTicketActivity activity;

    private PayTicketActivity$$Lambda$3(PayTicketActivity payTicketActivity) {
        this.activity = payTicketActivity;
    }

    public static Runnable lambdaFactory$(PayTicketActivity payTicketActivity) {
        return new PayTicketActivity$$Lambda$3(payTicketActivity);
    }

    @Override
    public void run() {
        this.activity.confirmPayment();
    }
}
