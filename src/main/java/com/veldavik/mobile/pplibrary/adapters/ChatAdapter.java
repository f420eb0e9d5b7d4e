/*
 * Chat list adapter that shows ChatActivity messages from the list it is given, without copying
 * it. getView recycles rows through a ViewHolder stored in the row's tag. setAlignment then styles
 * each row as an outbound bubble on the right or an inbound bubble on the left, based on getIsMe.
 * clearAll empties the list and refreshes. add only appends, so its caller must call
 * notifyDataSetChanged for the new message to show.
 */
package com.veldavik.mobile.pplibrary.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.ChatActivity;

import java.util.List;

public class ChatAdapter extends BaseAdapter {

    private final Activity context;
    private final List<ChatActivity.ChatMessage> chatMessages;


    public ChatAdapter(Activity context, List<ChatActivity.ChatMessage> chatMessages) {
        this.context = context;
        this.chatMessages = chatMessages;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so getView and getItem are never asked for a position.
        return chatMessages != null ? chatMessages.size() : 0;
    }

    @Override
    public ChatActivity.ChatMessage getItem(int position) {
        return chatMessages != null ? chatMessages.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder viewHolder;
        // Only a new row is inflated and given a holder. A recycled row reuses the holder in its
        // tag, so each row inflates and runs findViewById once.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.chat_message, parent, false);
            viewHolder = createViewHolder(convertView);
            convertView.setTag(viewHolder);
        }else
            viewHolder = (ViewHolder) convertView.getTag();
        // Content and alignment are set on every bind, because a recycled row still carries the
        // previous message's style.
        setupHolder(viewHolder, position);
        return convertView;
    }

    private void setupHolder(ViewHolder viewHolder, int position){
        ChatActivity.ChatMessage chatMessage = getItem(position);
        setAlignment(viewHolder, chatMessage.getIsMe());
        viewHolder.message.setText(chatMessage.getMessage());
        viewHolder.messageInfo.setText(chatMessage.getDate());
    }

    public void add(ChatActivity.ChatMessage message) {
        // This does not call notifyDataSetChanged, unlike clearAll.
        chatMessages.add(message);
    }

    public void clearAll(){
        chatMessages.clear();
        notifyDataSetChanged();
    }

    @SuppressLint("RtlHardcoded")
    private void setAlignment(ViewHolder viewHolder, boolean isMe) {
        // density converts dp to pixels.
        float scale = context.getResources().getDisplayMetrics().density;
        if (isMe) {
            viewHolder.message.setBackgroundResource(R.drawable.chat_bubble_outbound);
            viewHolder.message.setTextColor(context.getResources().getColor(R.color.chat_bubble_outbound_text_color));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.message.getLayoutParams();
            // Passing 0 removes the left rule, which a recycled inbound row may still hold.
            // Without this, left and right would both apply and the bubble would stretch.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // 50 × density × 0.5 is a 25 dp gap on the side away from the bubble, cut down to
            // whole pixels. Density 2.0 gives 50 px, and density 1.5 gives 37.5, cut to 37.
            layoutParams.leftMargin = (int) (50.0f * scale * 0.5f);
            // Zeroing the other margin clears any value left by the opposite alignment on a
            // recycled row.
            layoutParams.rightMargin = 0;
            viewHolder.message.setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams layoutDate = (RelativeLayout.LayoutParams) viewHolder.messageInfo.getLayoutParams();
            // The date line follows the bubble to the same side.
            layoutDate.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            layoutDate.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            viewHolder.messageInfo.setLayoutParams(layoutDate);
        } else {
            viewHolder.message.setBackgroundResource(R.drawable.chat_bubble_inbound);
            viewHolder.message.setTextColor(context.getResources().getColor(R.color.chat_bubble_inbound_text_color));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.message.getLayoutParams();
            // Mirror of the outbound case: the right rule is cleared before the left one is set.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.rightMargin = (int) (50.0f * scale * 0.5f);
            layoutParams.leftMargin = 0;
            viewHolder.message.setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams layoutDate = (RelativeLayout.LayoutParams) viewHolder.messageInfo.getLayoutParams();
            layoutDate.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            layoutDate.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            viewHolder.messageInfo.setLayoutParams(layoutDate);
        }
    }

    private ViewHolder createViewHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.message = (TextView) v.findViewById(R.id.message);
        holder.messageInfo = (TextView) v.findViewById(R.id.messageInfo);
        return holder;
    }

    /**
     * Holds the two text views looked up once per inflated row.
     */
    private static class ViewHolder {
        public TextView message;
        public TextView messageInfo;
    }
}
