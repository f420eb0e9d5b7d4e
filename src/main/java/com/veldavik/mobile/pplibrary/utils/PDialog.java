/*
 * A custom alert whose content is kept in fields and bound to the views by initComponents. The
 * constructors chain: the first sets the OK label, the second adds Cancel, and the third adds the
 * neutral button. A button is shown only while its text is non-null. onCreate inflates p_dialog
 * and does the first bind, which sets created. Before that, the setters only store values; after
 * it, refresh rebinds every view so changes show on an open dialog.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;

import java.util.ArrayList;

/**
 * The app's alert: a title, a message, optional image and links, and one to three buttons
 * (positive, negative, neutral). A button dismisses the dialog and then runs its action (a null
 * action only dismisses). The dismiss listener runs only when the dialog is cancelled (back key or
 * a touch outside), never after a button press.
 */
public class PDialog extends Dialog {

    private String title;
    private String message;
    private Runnable positiveAction;
    private Runnable negativeAction;
    private Runnable neutralAction;
    private Runnable dismissListener;
    /**
     * A null text hides its button, so which constructor ran decides how many buttons appear.
     */
    private String positiveButtonText;
    private String negativeButtonText;
    private String neutralButtonText;
    /**
     * Each entry is {label, url}, shown as a tappable link.
     */
    private final ArrayList<String[]> links = new ArrayList<>();
    private Integer titleTextColor;
    private Integer buttonColor;
    /**
     * 0 hides the image view.
     */
    private int imageResourceId = 0;
    /**
     * Null keeps the layout's own gravity; the null colors likewise keep the layout's colors.
     */
    private Integer messageGravity;
    private boolean shouldStackButtons = false;
    /**
     * Lets refresh skip binding while the views do not exist yet.
     */
    private boolean created = false;

    /**
     * One OK button.
     */
    public PDialog(Context context, String title, String message, Runnable okAction) {
        super(context);
        this.title = title;
        this.message = message;
        this.positiveAction = okAction;
        this.positiveButtonText = label(R.string.ok);
        // The lambda reads dismissListener at cancel time, so setDismissListener may be called
        // after construction and still apply.
        setOnCancelListener(dialog -> run(dismissListener));
    }

    /**
     * OK and Cancel buttons; both show even when their action is null.
     */
    public PDialog(Context context, String title, String message, Runnable positiveAction, Runnable negativeAction) {
        this(context, title, message, positiveAction);
        this.negativeAction = negativeAction;
        this.negativeButtonText = label(R.string.cancel);
    }

    public PDialog(Context context, String title, String message, Runnable positiveAction, Runnable negativeAction, Runnable neutralAction) {
        this(context, title, message, positiveAction, negativeAction);
        this.neutralAction = neutralAction;
        this.neutralButtonText = label(R.string.dismiss);
    }

    /**
     * Before the server strings are loaded (e.g. the start-up alerts), the app's own resource.
     */
    private String label(int resId) {
        // AppData.has counts a stored "" as absent, so an empty SERVER_STRINGS also falls back to
        // the app resource.
        return AppData.has("SERVER_STRINGS") ? Strings.get(resId) : getContext().getString(resId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before content is set. Called after
        // setContentView, this throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.p_dialog);
        initComponents();
    }

    /**
     * Binds the title, message, image, links and buttons of the current content view; views the
     * layout lacks are skipped.
     */
    protected void initComponents() {
        // Set at the start, so the setters rebind from now on even if this pass is the first.
        created = true;
        TextView titleView = (TextView) findViewById(R.id.dialogTitle);
        if (titleView != null) {
            titleView.setText(title);
            // A null or empty title removes the view instead of leaving a blank line.
            titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
            if (titleTextColor != null) titleView.setTextColor(titleTextColor);
        }
        TextView messageView = (TextView) findViewById(R.id.dialogMessage);
        if (messageView != null) {
            messageView.setText(message);
            if (messageGravity != null) messageView.setGravity(messageGravity);
        }
        ImageView imageView = (ImageView) findViewById(R.id.dialogImage);
        if (imageView != null) {
            imageView.setVisibility(imageResourceId != 0 ? View.VISIBLE : View.GONE);
            if (imageResourceId != 0) imageView.setImageResource(imageResourceId);
        }
        LinearLayout linksView = (LinearLayout) findViewById(R.id.dialogLinks);
        if (linksView != null) {
            // Cleared first, because every refresh rebinds and would otherwise add the links
            // again.
            linksView.removeAllViews();
            for (String[] link : links) {
                TextView linkView = new TextView(getContext());
                // The label and url go into an anchor tag, and LinkMovementMethod makes the link
                // respond to taps.
                linkView.setText(Html.fromHtml("<a href=\"" + link[1] + "\">" + link[0] + "</a>"));
                linkView.setMovementMethod(LinkMovementMethod.getInstance());
                linksView.addView(linkView);
            }
        }
        LinearLayout buttonsView = (LinearLayout) findViewById(R.id.dialogButtons);
        if (buttonsView != null) {
            buttonsView.setOrientation(shouldStackButtons ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        }
        // The actions are read at click time, so setOkCallback after show still applies.
        bindButton(R.id.dialogPositiveButton, positiveButtonText, () -> run(positiveAction));
        bindButton(R.id.dialogNegativeButton, negativeButtonText, () -> run(negativeAction));
        bindButton(R.id.dialogNeutralButton, neutralButtonText, () -> run(neutralAction));
    }

    private static void run(Runnable action) {
        if (action != null) {
            action.run();
        }
    }

    private void bindButton(int id, String text, Runnable onClick) {
        Button button = (Button) findViewById(id);
        if (button == null) {
            return;
        }
        // Shown or hidden on every bind, so setting a text to null later hides the button.
        button.setVisibility(text != null ? View.VISIBLE : View.GONE);
        button.setText(text);
        if (buttonColor != null) button.setTextColor(buttonColor);
        button.setOnClickListener(v -> {
            // dismiss, not cancel, closes the dialog here, so the cancel listener and
            // dismissListener do not run after a button press. The dialog is dismissed before the
            // action runs.
            dismiss();
            onClick.run();
        });
    }

    /**
     * Rebinds every view, not only the changed one.
     */
    private void refresh() {
        if (created) {
            initComponents();
        }
    }

    public void setTitle(String title) {
        this.title = title;
        refresh();
    }

    public void setMessage(String message) {
        this.message = message;
        refresh();
    }

    public String getMessage() {
        return message;
    }

    public void setPositiveButtonText(String text) {
        positiveButtonText = text;
        refresh();
    }

    public void setNegativeButtonText(String text) {
        negativeButtonText = text;
        refresh();
    }

    public void setNeutralButtonText(String text) {
        neutralButtonText = text;
        refresh();
    }

    /**
     * No refresh is needed, since the button lambdas read positiveAction when clicked.
     */
    public void setOkCallback(Runnable okAction) {
        positiveAction = okAction;
    }

    /**
     * Only stored; the cancel listener set in the constructor reads it when the dialog is
     * cancelled.
     */
    public void setDismissListener(Runnable dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setTitleTextColor(int color) {
        titleTextColor = color;
        refresh();
    }

    public void setButtonColor(int color) {
        buttonColor = color;
        refresh();
    }

    public void addLink(String label, String url) {
        links.add(new String[]{label, url});
        refresh();
    }

    public void setImageResourceId(int imageResourceId) {
        this.imageResourceId = imageResourceId;
        refresh();
    }

    public void setMessageGravity(int gravity) {
        messageGravity = gravity;
        refresh();
    }

    public void setShouldStackButtons(boolean shouldStackButtons) {
        this.shouldStackButtons = shouldStackButtons;
        refresh();
    }
}
