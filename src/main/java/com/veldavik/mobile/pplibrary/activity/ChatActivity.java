/*
 * Runs a customer support chat over Pubnub: on start it subscribes to a shared default channel and
 * asks whether to request support. Accepting publishes a request carrying a fresh private channel
 * name and encrypted user details, then listens on that private channel. Incoming messages are
 * parsed from JSON, filtered by recipient id, and drive the connecting, connected, message and
 * ended states. A shared inactivity timer, restarted by each exchanged message, expires the
 * session, unsubscribes, and for stored users emails the accumulated transcript before telling the
 * user. Leaving the screen asks for confirmation and publishes a chat end to the agent.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.ChatAdapter;
import com.veldavik.mobile.pplibrary.crypto.EncryptionUtil;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends PActivity {
    private ListView messagesContainer;
    private EditText messageTextField;
    private ChatAdapter chatAdapter;
    private Pubnub ppPubnub;
    private PDialog connectingToSupportDialog;
    /**
     * Static, so every instance posts to the same Handler; each instance still removes only its
     * own chatSessionTimer runnable.
     */
    private static final Handler handler = new Handler();
    private boolean fromHelpActivity = false;
    private boolean fromHomeActivity = false;
    /**
     * Regenerated by constructChatRequest on every request, so a retried request uses a new
     * private channel.
     */
    private String privateChannelName = "";
    /**
     * Null until constructChatRequest runs; until then handlePubnubMessage drops every incoming
     * message because equals(null) is false.
     */
    private String userId;
    /**
     * Plain-text transcript built from "user: " and "opsman_user: " lines separated by blank
     * lines; expireChatSession emails it.
     */
    private String chatContents = "";
    /**
     * When true, navigateBack asks for confirmation first; dialog handlers clear it so their own
     * navigateBack call goes straight through.
     */
    private boolean promptOnNavigateBack = true;
    /**
     * Set by connectCallback to whichever subscribed channel last reported a connection; chat text
     * is published here and it is unsubscribed on disconnect.
     */
    private String channelName = "";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Intent extras are read before initComponents because the back/menu button choice depends
        // on them.
        getIntentData();
        setContentView(R.layout.activity_chat);
        setupUI(findViewById(R.id.messagesContainer));
        initComponents();
    }

    private void getIntentData() {
        if (getIntent().getExtras() != null) {
            final Bundle extras = getIntent().getExtras();
            // Only one flag is read: when the help key is present the home key is ignored.
            if (extras.containsKey("fromHelpActivity")) {
                fromHelpActivity = extras.getBoolean("fromHelpActivity");
            } else if (extras.containsKey("fromHomeActivity")) {
                fromHomeActivity = extras.getBoolean("fromHomeActivity");
            }
        }
    }

    private void initComponents() {
        final ImageView backButton = (ImageView) findViewById(R.id.backButton);
        final ImageView menuImageView = (ImageView) findViewById(R.id.menuImageView);
        // Opened from help or home, the screen shows a back arrow; otherwise it shows the side
        // menu button and enables the menu.
        if (fromHelpActivity || fromHomeActivity) {
            menuImageView.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
            menuImageView.setVisibility(View.VISIBLE);
            setMenuEnabled(true);
        }

        ppPubnub = new Pubnub(MobileApp.getOperatorSettings().getPubnubPublishKey(),
                MobileApp.getOperatorSettings().getPubnubSubscribeKey());
        try {
            // Subscribe to the default chat channel to listen for opsman_user responses
            ppPubnub.subscribe(MobileApp.getOperatorSettings().getChatSupportDefaultChannel(), channelCallback);
        } catch(PubnubException ex) {
            ex.printStackTrace();
        }

        messagesContainer = (ListView) findViewById(R.id.messagesContainer);
        messageTextField = (EditText) findViewById(R.id.messageTextField);
        // Reusing the adapter stored in onStop keeps displayed messages across recreation of the
        // activity.
        if (MobileApp.getChatActivityAdapter() != null) {
            chatAdapter = MobileApp.getChatActivityAdapter();
            messagesContainer.setAdapter(chatAdapter);
        } else {
            chatAdapter = new ChatAdapter(ChatActivity.this, new ArrayList<ChatMessage>());
            messagesContainer.setAdapter(chatAdapter);
        }

        // The request prompt appears on every creation, after the default channel subscription and
        // the adapter are in place.
        promptRequestChatSession();
    }

    private void promptRequestChatSession() {
        // Yes sends the request; No clears the confirmation flag so navigateBack leaves
        // immediately, still disconnecting and publishing a chat end.
        final PDialog dialog = new PDialog(this, Strings.get(R.string.chat_request_chat_support_title),
            Strings.get(R.string.chat_request_chat_support_message),
            () -> sendChatRequest(),
            () -> {
                promptOnNavigateBack = false;

                navigateBack();
            });
        dialog.setPositiveButtonText(Strings.get(R.string.yes));
        dialog.setNegativeButtonText(Strings.get(R.string.no));
        dialog.show();
    }

    /**
     * The No button gets a null handler, so declining just closes the dialog and the chat
     * continues.
     */
    private void promptEndChatSession(final Runnable yesHandler) {
        final PDialog dialog = new PDialog(this, Strings.get(R.string.chat_leaving_title),
                Strings.get(R.string.chat_leaving_message), yesHandler, null);
        dialog.setPositiveButtonText(Strings.get(R.string.yes));
        dialog.setNegativeButtonText(Strings.get(R.string.no));

        dialog.show();
    }

    private void showConnectingToSupportDialog() {
        // Called from Pubnub callbacks, so dialog creation is moved onto the UI thread; the dialog
        // is kept in a field so a chat_accepted message can dismiss it.
        runOnUiThread(() -> {
            connectingToSupportDialog = new PDialog(ChatActivity.this, Strings.get(R.string.chat_connecting_title),
                    Strings.get(R.string.chat_connecting_message),
                    () -> {
                        promptOnNavigateBack = false;
                        navigateBack();
                    });
            connectingToSupportDialog.setPositiveButtonText(Strings.get(R.string.cancel));
            connectingToSupportDialog.show();
        });
    }

    private void showConnectedToSupportDialog() {
        runOnUiThread(() -> {
            final PDialog dialog = new PDialog(ChatActivity.this, Strings.get(R.string.chat_connected_title),
                    Strings.get(R.string.chat_connected_message),
                    () -> startChatSessionTimer());
            dialog.setPositiveButtonText(Strings.get(R.string.ok));
            dialog.show();
        });
    }

    private void showSessionExpiredDialog(final boolean emailChatToSupport) {
        runOnUiThread(() -> {
            final String message = emailChatToSupport ? Strings.get(R.string.chat_expired_emailed_message) :
                    Strings.get(R.string.chat_expired_message);
            final PDialog dialog = new PDialog(ChatActivity.this, Strings.get(R.string.chat_expired_title),
                    message,
                    () -> {
                        promptOnNavigateBack = false;
                        navigateBack();
                    });
            dialog.setPositiveButtonText(Strings.get(R.string.ok));
            // Expiry can fire after the user has left the screen; the dialog is shown only while
            // the activity is active and not finishing.
            if (getActivityIsActive() && !isFinishing())
                dialog.show();
        });
    }

    private void showSessionEndedByAgentDialog() {
        runOnUiThread(() -> {
            final PDialog dialog = new PDialog(ChatActivity.this, Strings.get(R.string.chat_ended),
                    Strings.get(R.string.chat_closed_by_opsmanuser),
                    () -> {
                        promptOnNavigateBack = false;
                        navigateBack();
                    });
            dialog.setPositiveButtonText(Strings.get(R.string.ok));
            dialog.show();
        });
    }

    @Override
    public void onBackButtonClick(View v) {
        // Uses its own confirmation handler rather than navigateBack's, with the same result: flag
        // cleared, then navigateBack disconnects and leaves.
        promptEndChatSession(() -> {
            promptOnNavigateBack = false;
            navigateBack();
        });
    }

    public void onSendChatButtonClick(View view) {
        // Input that is empty or only whitespace is ignored; the untrimmed text is what gets sent
        // and shown.
        if (!messageTextField.getText().toString().trim().isEmpty()) {
            final ChatMessage chatMessage = new ChatMessage();
            chatMessage.setMessage(messageTextField.getText().toString());
            final SimpleDateFormat localDateFormat = new SimpleDateFormat("MMM d, h:mm:ss a", Locale.ENGLISH);
            chatMessage.setDate(localDateFormat.format(new Date()));
            chatMessage.setMe(true);

            // The message goes to channelName, the private channel once it has connected, as a
            // chat_message JSON built from the raw text.
            ppPubnub.publish(channelName, constructChatMessage(messageTextField.getText().toString()),
                    new Callback() {
                        @Override
                        public void successCallback(String channel, Object message) {
                            // A successful publish restarts the inactivity countdown; a failure
                            // leaves the countdown running and shows an alert.
                            startChatSessionTimer();
                        }
                        @Override
                        public void errorCallback(String channel, PubnubError error) {
                            ViewUtils.alert(ChatActivity.this, Strings.get(R.string.error),
                                    Strings.get(R.string.chat_message_not_sent));
                        }
                    });

            // The message is shown and added to the transcript right away, without waiting for the
            // publish result, so a failed send still appears locally.
            displayMessage(chatMessage);
            chatContents += "user: " + chatMessage.getMessage() + "\n\n";
        }
    }

    /**
     * constructChatRequest is evaluated before the publish, so privateChannelName and userId are
     * set by the time successCallback subscribes.
     */
    final void sendChatRequest() {
        ppPubnub.publish(MobileApp.getOperatorSettings().getChatSupportDefaultChannel(),
                constructChatRequest(), new Callback() {
                    @Override
                    public void successCallback(String channel, Object message) {
                        showConnectingToSupportDialog();
                        // Wait for the opsman_user to respond on our private channel
                        try {
                            // Subscribing to the private channel only after the request was
                            // accepted by Pubnub; its connection then moves channelName to it.
                            ppPubnub.subscribe(privateChannelName, channelCallback);
                        } catch (PubnubException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void errorCallback(String channel, PubnubError error) {
                        PLog.i("pubnub error in channel: " + channel + " : " + error.toString());
                        ViewUtils.alert(ChatActivity.this, Strings.get(R.string.error),
                                Strings.get(R.string.chat_message_not_sent), () -> promptRequestChatSession());
                    }
                }
        );
    }

    private void disconnectChatSession(final boolean informAgentOfDisconnection) {
        // Stopping the timer first keeps a pending expiry from running on a session that is
        // already torn down.
        stopChatSessionTimer();
        runOnUiThread(() -> chatAdapter.clearAll());
        if (informAgentOfDisconnection) {
            // A chat_end is published on the default channel with a callback that overrides
            // nothing, so its result is ignored.
            ppPubnub.publish(MobileApp.getOperatorSettings().getChatSupportDefaultChannel(), constructChatEnd(),
                    new Callback() {
            });
        }
        ppPubnub.unsubscribe(new String[]{MobileApp.getOperatorSettings().getChatSupportDefaultChannel(), channelName});
    }

    // Listener for messages on the subscribed chat channels
    private final Callback channelCallback = new Callback() {
        // Pubnub event handlers shared by the default channel and private channel subscriptions.
        @Override
        public void connectCallback(String channel, Object message) {
            channelName = channel;
        }
        @Override
        public void disconnectCallback(String channel, Object message) {
            System.out.println("SUBSCRIBE : DISCONNECT on channel:"+channel
                    +" : "+message.getClass()+" : "
                    + message.toString());
        }
        @Override
        public void reconnectCallback(String channel, Object message) {
            System.out.println("SUBSCRIBE : RECONNECT on channel:"+channel
                    +" : "+message.getClass()+" : "
                    + message.toString());
        }
        @Override
        public void successCallback(String channel, Object message) {
            System.out.println("SUBSCRIBE successcb... : " + message.toString());

            // Payloads that are empty or not a JSON object yield null and are dropped here, as are
            // payloads whose fields fail to read.
            final JSONObject json = getJSON(message.toString());
            if (json == null)
                return;
            final ChatMessageNative cmn = getChatMessage(json);
            if (cmn == null)
                return;

            handlePubnubMessage(cmn);
        }

        @Override
        public void errorCallback(String channel, PubnubError error) {
            System.out.println("SUBSCRIBE : ERROR on channel " + channel
                    + " : " + error.toString());
        }

    };

    /**
     * Returns null for null, empty or unparseable text instead of throwing.
     */
    private JSONObject getJSON (final String json) {
        if (json != null && !json.isEmpty()) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Each field stays null when its key is absent; a null input gives an object with all fields
     * null, and a read failure gives null.
     */
    private ChatMessageNative getChatMessage(final JSONObject message) {
        final ChatMessageNative cmn = new ChatMessageNative();
        if (message != null) {
            try {
                if (message.has("publish_type"))
                    cmn.setPublishType(message.getString("publish_type"));
                if (message.has("message"))
                    cmn.setMessage(message.getString("message"));
                if (message.has("to_user_type"))
                    cmn.setToUserType(message.getString("to_user_type"));
                if (message.has("to_user_id"))
                    cmn.setToUserId(message.getString("to_user_id"));
            } catch (final JSONException ex) {
                ex.printStackTrace();
                return null;
            }
        }

        return cmn;
    }

    private void showOpsmanUserMessage(final String message) {
        // An empty agent message is neither shown nor added to the transcript; the timestamp uses
        // the device's default date format.
        if (!message.isEmpty()) {
            final ChatMessage chatMessage = new ChatMessage();
            chatMessage.setMessage(message);
            chatMessage.setDate(DateFormat.getDateTimeInstance().format(new Date()));
            chatMessage.setMe(false);

            displayMessage(chatMessage);
            chatContents += "opsman_user: " + chatMessage.getMessage() + "\n\n";
        }
    }

    private void displayMessage(final ChatMessage message) {
        // Adapter changes must happen on the UI thread, and callers include Pubnub callback
        // threads.
        runOnUiThread(() -> {
            chatAdapter.add(message);
            chatAdapter.notifyDataSetChanged();
            scroll();

            // Only the user's own messages clear the input field, so an agent reply arriving
            // mid-typing leaves the draft intact.
            if (message.isMe)
                messageTextField.setText("");
        });
    }

    private void scroll() {
        // Called after an add, so the count is at least one and the last row is selected.
        messagesContainer.setSelection(messagesContainer.getCount() - 1);
    }

    private void handlePubnubMessage(final ChatMessageNative cmn) {
        // Messages addressed to another recipient, or with no recipient id, are ignored; this
        // separates traffic on the shared default channel.
        if (cmn.getToUserId() == null || !cmn.getToUserId().equals(userId)) {
            return;
        }

        // A chat_message counts only when addressed to the customer type; it restarts the
        // inactivity timer before being shown.
        if (cmn.getPublishType().equals(ChatMessageNativeConstants.CHAT_MESSAGE) &&
                cmn.getToUserType().equals(ChatMessageNativeConstants.CUSTOMER)) {

            startChatSessionTimer();
            showOpsmanUserMessage(cmn.getMessage());

        } else if (cmn.getPublishType().equals(ChatMessageNativeConstants.CHAT_ACCEPTED)) {

            // A chat_accepted swaps the connecting dialog for the connected dialog, whose OK
            // starts the timer.
            connectingToSupportDialog.dismiss();
            showConnectedToSupportDialog();

        } else if (cmn.getPublishType().equals(ChatMessageNativeConstants.CHAT_END)) {

            stopChatSessionTimer();
            // The agent ended the chat, so no chat_end is sent back to the agent.
            disconnectChatSession(false);
            showSessionEndedByAgentDialog();

        }
    }

    /**
     * Runs when the inactivity timer fires: the agent is told of the disconnect, then the user
     * sees the expiry dialog.
     */
    final void expireChatSession() {
        disconnectChatSession(true);

        // Only a stored user, whose userId came from PARKER_ID, with a non-empty transcript gets
        // the transcript emailed; others just see the plain expiry dialog.
        if (userId.equals(AppData.getString("PARKER_ID")) &&
            !chatContents.trim().isEmpty()) {
            // The REST call runs off the handler's thread; parseSendEmailResponse shows the dialog
            // through runOnUiThread.
            new Thread(() -> {
                String parkerName = AppData.getString("USER_FIRST_NAME").trim();
                final String lastName= AppData.getString("USER_LAST_NAME").trim();
                final String parkerEmail = AppData.getString("EMAIL_ADDRESS");
                final String parkerPhone = AppData.getString("PHONE_NUMBER");
                // Name examples: first "A" and last "B" give "A B"; only last "B" gives "B"; only
                // first "A" keeps "A".
                if (!parkerName.isEmpty() && !lastName.isEmpty())
                    parkerName = parkerName + " " + lastName;
                else if (!lastName.isEmpty())
                    parkerName = lastName;

                final List<String> userInfoList = new ArrayList<>();
                if (!parkerName.isEmpty())
                    userInfoList.add(parkerName);
                if (!parkerEmail.isEmpty())
                    userInfoList.add(parkerEmail);
                if (!parkerPhone.isEmpty())
                    userInfoList.add(parkerPhone);

                // Non-empty name, email and phone are joined one per line; with none of them the
                // email body is just the trimmed transcript.
                final String userInfo = userInfoList.size() > 0 ? StringUtils.join(userInfoList, "\n") : "";
                // When user info exists, a blank line separates it from the transcript.
                final PResponse response = PRestService.sendEmailForChatSupport(userInfo + (!userInfo.isEmpty() ? "\n\n" : "") +
                        chatContents.trim());

                parseSendEmailResponse(response);
            }).start();
        } else {
            showSessionExpiredDialog(false);
        }
    }

    private void parseSendEmailResponse(final PResponse response) {
        boolean success = false;
        int status = 0;
        // Success requires a numeric status of 200 in the response JSON; a missing response body
        // or unreadable status leaves status 0, giving the non-emailed message.
        if (response.response != null) {
            try {
                status = response.response.getInt("status");
            } catch (final JSONException ex) {
                ex.printStackTrace();
            }
        }

        if (status == 200) {
            success = true;
        }

        showSessionExpiredDialog(success);
    }

    final void startChatSessionTimer() {
        // Removing first means at most one pending expiry for this instance, so each call restarts
        // the full countdown.
        stopChatSessionTimer();
        // The setting is in seconds and postDelayed takes milliseconds: a timeout of 120 seconds
        // posts a 120000 ms delay.
        handler.postDelayed(chatSessionTimer, MobileApp.getOperatorSettings().getChatSupportNoResponseTimeoutSecs() * 1000);
    }

    private final Runnable chatSessionTimer = () -> expireChatSession();

    private void stopChatSessionTimer() {
        handler.removeCallbacks(chatSessionTimer);
    }

    /**
     * Only the message text varies between calls; sender id and types come from the fields and
     * constants.
     */
    private JSONObject constructChatMessage(final String message) {
        final JSONObject params = new JSONObject();
        try {
            params.put("message", message);
            params.put("to_user_type", ChatMessageNativeConstants.OPSMAN_USER);
            params.put("from_user_id", userId);
            params.put("from_user_type", ChatMessageNativeConstants.CUSTOMER);
            params.put("publish_type", ChatMessageNativeConstants.CHAT_MESSAGE);
        } catch (final JSONException ex) {
            ex.printStackTrace();
        }

        return params;
    }

    private JSONObject constructChatEnd() {
        final JSONObject params = new JSONObject();
        try {
            params.put("to_user_type", ChatMessageNativeConstants.OPSMAN_USER);
            params.put("from_user_id", userId);
            params.put("from_user_type", ChatMessageNativeConstants.CUSTOMER);
            params.put("publish_type", ChatMessageNativeConstants.CHAT_END);
        } catch (final JSONException ex) {
            ex.printStackTrace();
        }

        return params;
    }

    /**
     * Besides building the JSON, this sets privateChannelName and userId, which later filtering
     * and subscribing depend on.
     */
    private JSONObject constructChatRequest() {
        final JSONObject params = new JSONObject();
        final JSONObject additionalInfo = new JSONObject();
        try {
            privateChannelName = UUID.randomUUID().toString();
            params.put("to_user_type", ChatMessageNativeConstants.OPSMAN_USER);
            params.put("from_user_type", ChatMessageNativeConstants.CUSTOMER);
            params.put("publish_type", ChatMessageNativeConstants.CHAT_REQUEST);
            additionalInfo.put("channel_name", privateChannelName);

            // A stored PARKER_ID becomes the user id and profile details are sent; otherwise the
            // new channel UUID doubles as the user id and a fixed unregistered name is sent.
            if (AppData.has("PARKER_ID")) {
                userId = AppData.getString("PARKER_ID");
                params.put("from_user_id", userId);
                additionalInfo.put("first_name", AppData.getString("USER_FIRST_NAME"));
                additionalInfo.put("last_name", AppData.getString("USER_LAST_NAME"));
                additionalInfo.put("email", AppData.getString("EMAIL_ADDRESS"));
                additionalInfo.put("phone", AppData.getString("PHONE_NUMBER"));
            } else {
                userId = privateChannelName;
                params.put("from_user_id", userId);
                additionalInfo.put("first_name", ChatMessageNativeConstants.UNREGISTERED_USER);
                additionalInfo.put("last_name", "");
            }

            // The additional details are sent only as EncryptionUtil output under the "chloe" key;
            // on any caught failure the partly filled params are still returned.
            params.put("chloe", EncryptionUtil.encryptParams(additionalInfo.toString()));
        } catch (final JSONException | IllegalStateException ex) {
            ex.printStackTrace();
        }
        return params;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The adapter is stored on every stop so the next creation can restore the message list.
        MobileApp.setChatActivityAdapter(chatAdapter);
    }

    @Override
    public void onDestroy() {
        stopChatSessionTimer();
        // Unsubscribing and shutting down Pubnub stops callbacks from reaching a destroyed
        // activity; stopping the timer prevents a later expiry.
        ppPubnub.unsubscribeAll();
        ppPubnub.shutdown();
        super.onDestroy();
    }

    @Override
    public void navigateBack() {
        // First pass asks for confirmation; its Yes clears the flag and calls navigateBack again,
        // which takes the else branch.
        if (promptOnNavigateBack) {
            promptEndChatSession(() -> {
                promptOnNavigateBack = false;
                navigateBack();
            });
        } else {
            disconnectChatSession(true);
            super.navigateBack();
        }
    }

    @Override
    public boolean isNavigateWithSideMenuAllowed() {
        // Side menu navigation is always refused here; on confirmation the chat is disconnected
        // and the blocked navigation is retried.
        promptEndChatSession(() -> {
            disconnectChatSession(true);
            forceAttemptedNavigationWithSideMenu();
        });
        return false;
    }

    /**
     * Row model for the adapter; isMe marks messages typed on this device.
     */
    public class ChatMessage {
        private boolean isMe;
        private String message;
        private String dateTime;
        public boolean getIsMe() { return isMe; }
        public String getMessage() { return message; }
        public String getDate() { return dateTime; }
        public void setMe(boolean isMe_) { isMe = isMe_; }
        public void setMessage(String message_) { message = message_; }
        public void setDate(String dateTime_) { dateTime = dateTime_; }
    }

    /**
     * Fields read from an incoming Pubnub JSON payload; any of them may be null when its key was
     * absent.
     */
    public class ChatMessageNative {
        String publishtype;
        String tousertype;
        String touserid;
        String message;

        ChatMessageNative() {
        }

        void setPublishType(final String publish_type) { publishtype = publish_type; }
        void setToUserType(final String to_user_type) { tousertype = to_user_type; }
        void setToUserId(final String to_user_id) { touserid = to_user_id; }
        public void setMessage(final String msg) { message = msg; }
        String getPublishType() { return publishtype; }
        String getToUserType() { return tousertype; }
        String getToUserId() { return touserid; }
        public String getMessage() { return message; }
    }

    /**
     * Wire values shared with the agent side; the customer type is sent and matched as "user".
     */
    private final class ChatMessageNativeConstants {
        public static final String CHAT_INIT = "chat_init";
        static final String CHAT_REQUEST = "chat_request";
        static final String CHAT_ACCEPTED = "chat_accepted";
        static final String CHAT_MESSAGE = "chat_message";
        static final String CHAT_END = "chat_end";
        static final String CUSTOMER = "user";
        static final String OPSMAN_USER = "opsman_user";
        static final String UNREGISTERED_USER = "Unregistered User";
    }

}
