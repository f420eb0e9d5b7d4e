/*
 * Forwards each click to SessionActivity.NoticeDialog.onNoticeClick with the clicked view, for the
 * one dialog given to create.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.view.View;

final class NoticeDialogClickListener implements View.OnClickListener {
    private final SessionActivity.NoticeDialog dialog;

    private NoticeDialogClickListener(SessionActivity.NoticeDialog dialog) {
        this.dialog = dialog;
    }

    public static View.OnClickListener create(SessionActivity.NoticeDialog dialog) {
        return new NoticeDialogClickListener(dialog);
    }

    @Override
    public void onClick(View v) {
        dialog.onNoticeClick(v);
    }
}
