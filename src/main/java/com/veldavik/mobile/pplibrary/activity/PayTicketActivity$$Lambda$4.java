package com.veldavik.mobile.pplibrary.activity;

/**
 * Action for the payment-success dialog. When run, it calls navigateBack and changes no other
 * state here.
 */
final /* synthetic */ class PayTicketActivity$$Lambda$4 implements Runnable {
    private final PayTicketActivity activity;

    private PayTicketActivity$$Lambda$4(PayTicketActivity payTicketActivity) {
        this.activity = payTicketActivity;
    }

    public static Runnable lambdaFactory$(PayTicketActivity payTicketActivity) {
        return new PayTicketActivity$$Lambda$4(payTicketActivity);
    }

    @Override
    public void run() {
        this.activity.navigateBack();
    }
}
