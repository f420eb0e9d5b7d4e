package com.veldavik.mobile.pplibrary.activity;

/**
 * Body of the thread started in onSendButtonClick. It runs queryTicket on that new thread, not the
 * UI thread.
 */
final /* synthetic */ class PayTicketActivity$$Lambda$1 implements Runnable {
    private final PayTicketActivity activity;

    private PayTicketActivity$$Lambda$1(PayTicketActivity payTicketActivity) {
        this.activity = payTicketActivity;
    }

    public static Runnable lambdaFactory$(PayTicketActivity payTicketActivity) {
        return new PayTicketActivity$$Lambda$1(payTicketActivity);
    }

    @Override
    public void run() {
        this.activity.queryTicket();
    }
}
