/*
 * Turns a click on a view into a call to SessionActivity.NoticeDialog.onNoticeActionClick. The
 * dialog and two texts are fixed when create builds the listener, which is the only way to make
 * one.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.view.View;

final class NoticeDialogActionClickListener implements View.OnClickListener {
    private final SessionActivity.NoticeDialog dialog;
    private final String firstText;
    private final String secondText;

    private NoticeDialogActionClickListener(final SessionActivity.NoticeDialog dialog,
                                            final String firstText, final String secondText) {
        this.dialog = dialog;
        this.firstText = firstText;
        this.secondText = secondText;
    }

    public static View.OnClickListener create(final SessionActivity.NoticeDialog dialog,
                                               final String firstText,
                                               final String secondText) {
        return new NoticeDialogActionClickListener(dialog, firstText, secondText);
    }

    @Override
    public void onClick(View v) {
        // The stored texts are passed first then second, followed by the view that received the
        // click.
        dialog.onNoticeActionClick(firstText, secondText, v);
    }
}
