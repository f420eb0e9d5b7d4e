package com.veldavik.mobile.pplibrary.activity;

/**
 * Action for payment error dialogs. It behaves exactly like the query error action, calling
 * navigateBack on the activity.
 */
final /* synthetic */ class PayTicketActivity$$Lambda$5 implements Runnable {
    private final PayTicketActivity activity;

    private PayTicketActivity$$Lambda$5(PayTicketActivity payTicketActivity) {
        this.activity = payTicketActivity;
    }

    public static Runnable lambdaFactory$(PayTicketActivity payTicketActivity) {
        return new PayTicketActivity$$Lambda$5(payTicketActivity);
    }

    @Override
    public void run() {
        this.activity.navigateBack();
    }
}
