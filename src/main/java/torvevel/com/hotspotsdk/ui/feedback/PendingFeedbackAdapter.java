/*
 * Shows pending feedback entries as rows of a logo and a profile name, and turns a tap on a row or
 * its arrow into a listener call plus a feedback dialog. The caller supplies the entry list, an
 * optional listener and the FragmentManager used to show the dialog. getItemViewType picks the
 * layout that onCreateViewHolder inflates, and onBindViewHolder fills feedback rows only. An empty
 * list still yields one placeholder row, so the list shows empty_layout rather than nothing.
 */
package torvevel.com.hotspotsdk.ui.feedback;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import torvevel.com.hotspotsdk.model.FeedbackId;
import torvevel.com.hotspotsdk.model.FeedbackInfo;
import torvevel.com.hotspotsdk.model.Profile;
import torvevel.com.hotspotsdk.model.ReviewEntry;
import torvevel.com.hotspotsdk.ui.R;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ReviewEntry<FeedbackId, FeedbackInfo, Profile>} and makes a call to the
 * specified {@link ReviewListFragment.ReviewSelectListener}.
 *
 */
public class PendingFeedbackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "samplesdkui";

    /**
     * View type for the single placeholder row; it has to differ from 0, the inherited type used
     * for real rows.
     */
    private static final int EMPTY_VIEW_TYPE = 10;

    /**
     * Read by every count, type and bind call, so each bound position must be a valid index into
     * it.
     */
    private final List<ReviewEntry<FeedbackId, FeedbackInfo, Profile>> items;
    private final ReviewListFragment.ReviewSelectListener listener;
    private final Context context;
    /**
     * Used to show FeedbackDialogFragment when a row or its arrow is tapped.
     */
    private final FragmentManager fragmentManager;

    public PendingFeedbackAdapter(Context context, FragmentManager fragmentManager, List<ReviewEntry<FeedbackId, FeedbackInfo, Profile>> items, ReviewListFragment.ReviewSelectListener listener) {
        this.items = items;
        this.listener = listener;
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // EMPTY_VIEW_TYPE only comes from getItemViewType on an empty list; every other type gets
        // a feedback row.
        if(viewType == EMPTY_VIEW_TYPE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.empty_layout, parent, false);
            return new PendingEmptyHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_pending_feedback, parent, false);
            return new PendingFeedbackHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,int position) {
        // The placeholder holder has no views to fill, so it is skipped.
        if(holder instanceof PendingFeedbackHolder) {
            final PendingFeedbackHolder feedbackHolder = (PendingFeedbackHolder)holder;
            // Kept on the holder so the click listeners below read the entry bound at the moment
            // of the tap.
            feedbackHolder.entry = items.get(position);
            // With a logo URL, Picasso loads it without looking it up in the memory cache and
            // falls back to the city drawable on error. Without a URL, the city drawable itself is
            // loaded. Both are resized to 48 by 48 pixels and center-cropped.
            if(items.get(position).getProfile().getLogo() != null) {
                Picasso.with(((PendingFeedbackHolder) holder).rootView.getContext())
                        .load(items.get(position).getProfile().getLogo().toString())
                        .memoryPolicy(MemoryPolicy.NO_CACHE, new MemoryPolicy[0])
                        .error(R.drawable.city)
                        .resize(48, 48)
                        .centerCrop()
                        .into(feedbackHolder.logoView);
            } else {
                Picasso.with(((PendingFeedbackHolder) holder).rootView.getContext())
                        .load(R.drawable.city)
                        .resize(48, 48)
                        .centerCrop()
                        .into(feedbackHolder.logoView);
            }
            feedbackHolder.nameView.setText(items.get(position).getProfile().getName());
            // The dimension is applied in raw pixels, so it is not scaled a second time as sp.
            feedbackHolder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, feedbackHolder.nameView.getResources().getDimensionPixelSize(R.dimen.visit_name_text_size));
            // The listener is replaced on each bind. The callback runs only when a listener was
            // given, but the dialog, tagged feedbackDialog, is shown in either case.
            feedbackHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(PendingFeedbackAdapter.this.listener != null) {
                        PendingFeedbackAdapter.this.listener.onFeedbackSelected(feedbackHolder.entry);
                    }
                    FeedbackDialogFragment.newInstance(feedbackHolder.entry).show(PendingFeedbackAdapter.this.fragmentManager, "feedbackDialog");
                }
            });

            // The arrow repeats the row's action, so both tap targets behave the same.
            feedbackHolder.arrowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(PendingFeedbackAdapter.this.listener != null) {
                        PendingFeedbackAdapter.this.listener.onFeedbackSelected(feedbackHolder.entry);
                    }
                    FeedbackDialogFragment.newInstance(feedbackHolder.entry).show(PendingFeedbackAdapter.this.fragmentManager, "feedbackDialog");
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // An empty list reports EMPTY_VIEW_TYPE for its one placeholder position. Otherwise every
        // row uses the inherited type, 0.
        return items.size() == 0 ? EMPTY_VIEW_TYPE : super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // Example: 3 entries give 3 rows, and 0 entries give 1 row, the placeholder.
        return items.size() > 0 ? items.size() : 1;
    }

    /**
     * Row holder that looks up its child views once, so binding does not search the view tree each
     * time.
     */
    public class PendingFeedbackHolder extends RecyclerView.ViewHolder {
        public ReviewEntry<FeedbackId, FeedbackInfo, Profile> entry;
        public final View rootView;
        public final ImageView logoView;
        public final TextView nameView;
        public final ImageView arrowView;

        public PendingFeedbackHolder(View view) {
            super(view);
            rootView = view;
            logoView = (ImageView)view.findViewById(R.id.ivReviewLogo);
            nameView = (TextView)view.findViewById(R.id.tvReviewName);
            arrowView = (ImageView)view.findViewById(R.id.ivReviewArrow);
        }

        @Override
        public String toString() {
            // Adds the displayed name, which helps tell holders apart in logs.
            return super.toString() + " '" + nameView.getText() + "'";
        }
    }

    /**
     * Holder for empty_layout; it carries no views or data.
     */
    public class PendingEmptyHolder extends RecyclerView.ViewHolder {
        public PendingEmptyHolder(View view) {
            super(view);
        }
    }
}
