/*
 * Runs the app's activities under Robolectric as the device's activity manager would: launched and
 * started activities go on a stack kept here. settle() idles the main looper, then answers
 * permission prompts, starts requested activities and pops finished ones until nothing changes;
 * waitFor repeats settle until a condition holds or time runs out.
 */
package com.veldavik.standin.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Android host's activity manager, for runs under Robolectric: it launches the
 * activities the app starts, keeps the back stack, hands results back to the caller, lets the main
 * looper run the app's network callbacks, and reads what a screen shows.
 */
public final class AppHost {

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    private final List<Intent> outsideIntents = new ArrayList<>();
    private boolean grantPermissions = true;
    private final java.util.Set<Object> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /** How the user answers the system's permission prompts (granted unless set otherwise). */
    public void setGrantPermissions(boolean grant) {
        grantPermissions = grant;
    }

    public Activity launch(Class<? extends Activity> launcher) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), launcher);
        start(intent, -1);
        settle();
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Intents for other apps (settings, browser, dialer...) that the app fired. */
    public List<Intent> outsideIntents() {
        return outsideIntents;
    }

    /** Runs the main looper and the activity manager until nothing more happens. */
    public void settle() {
        boolean changed = true;
        while (changed) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = permissionRequested() | startRequested() | finishRequested();
        }
    }

    /** Settles until the condition holds (network callbacks land on the main looper meanwhile). */
    public boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public <T extends Activity> T waitForActivity(Class<T> type, long timeoutMillis) {
        waitFor(() -> type.isInstance(current()), timeoutMillis);
        return type.isInstance(current()) ? type.cast(current()) : null;
    }

    /** Presses back on the screen on top. */
    public void back() {
        Activity top = current();
        if (top != null) {
            top.onBackPressed();
        }
        settle();
    }

    /** The latest dialog still showing, or null. */
    public static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The screen on top: its class, its visible texts and those of a dialog over it. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        Activity top = current();
        out.append(top == null ? "(no activity)" : top.getClass().getName()).append('\n');
        if (top != null) {
            for (String text : visibleTexts(top.getWindow().getDecorView())) {
                out.append("  ").append(text).append('\n');
            }
        }
        Dialog dialog = showingDialog();
        if (dialog != null && dialog.getWindow() != null) {
            out.append("dialog:\n");
            for (String text : visibleTexts(dialog.getWindow().getDecorView())) {
                out.append("  ").append(text).append('\n');
            }
        }
        return out.toString();
    }

    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private boolean permissionRequested() {
        Activity top = current();
        ShadowActivity.PermissionsRequest request = top == null ? null : shadowOf(top).getLastRequestedPermission();
        if (request == null || !answered.add(request)) {
            return false;
        }
        int[] results = new int[request.requestedPermissions.length];
        if (grantPermissions) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    private boolean startRequested() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowActivity.IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
        if (next == null) {
            return false;
        }
        Intent intent = next.intent;
        // An intent with no explicit component, or one for another package, is only recorded in
        // outsideIntents and never launched. Android, by contrast, resolves an implicit intent,
        // possibly to one of this app's own activities, and opens another app's screen.
        if (intent.getComponent() == null
                || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
            outsideIntents.add(intent);
            return true;
        }
        start(intent, next.requestCode);
        return true;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) {
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No activity " + intent.getComponent(), e);
        }
        int flags = intent.getFlags();
        // CLEAR_TASK empties the whole stack here whatever the other flags are, whereas Android
        // honours it only together with FLAG_ACTIVITY_NEW_TASK.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                destroy(stack.remove(stack.size() - 1));
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (type.isInstance(stack.get(i).controller.get())) {
                    while (stack.size() > i) {
                        destroy(stack.remove(stack.size() - 1));
                    }
                    break;
                }
            }
        }
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.controller.pause();
        }
        Entry entry = new Entry(Robolectric.buildActivity(type, intent), intent, requestCode);
        stack.add(entry);
        entry.controller.setup();
        if (below != null && stack.contains(below)) {
            below.controller.stop().saveInstanceState(new android.os.Bundle());
        }
    }

    private boolean finishRequested() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (entry.controller.get().isFinishing()) {
                boolean onTop = i == stack.size() - 1;
                stack.remove(i);
                Activity finished = entry.controller.get();
                if (onTop && !stack.isEmpty()) {
                    Entry caller = stack.get(stack.size() - 1);
                    if (entry.requestCode >= 0) {
                        shadowOf(caller.controller.get()).receiveResult(entry.intent,
                                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                    }
                    caller.controller.restart().resume();
                }
                destroy(entry);
                return true;
            }
        }
        return false;
    }

    private static void destroy(Entry entry) {
        try {
            entry.controller.pause().stop().destroy();
        } catch (RuntimeException alreadyPast) {
            entry.controller.destroy();
        }
    }
}
