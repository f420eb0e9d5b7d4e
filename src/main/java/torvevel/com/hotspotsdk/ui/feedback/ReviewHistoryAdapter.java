/*
 * Lists past reviews read-only, each row showing the profile name, the quoted comment, an
 * anonymous flag and a star rating. It follows the same shape as the pending list. getItemCount
 * and getItemViewType decide between one placeholder row and one row per entry, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills review rows only. No click handling is
 * attached to the rows.
 */
package torvevel.com.hotspotsdk.ui.feedback;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import torvevel.com.hotspotsdk.model.FeedbackId;
import torvevel.com.hotspotsdk.model.FeedbackInfo;
import torvevel.com.hotspotsdk.model.Profile;
import torvevel.com.hotspotsdk.model.ReviewEntry;
import torvevel.com.hotspotsdk.ui.R;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ReviewEntry<FeedbackId, FeedbackInfo, Profile>} and holds the
 * specified {@link ReviewHistoryFragment.OnReviewSelectedListener}.
 *
 */
public class ReviewHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "com.example.samplesdk";

    /**
     * Type for the placeholder row, kept distinct from the inherited type 0 used for real rows.
     */
    private static final int EMPTY_VIEW_TYPE = 10;

    private final List<ReviewEntry<FeedbackId, FeedbackInfo, Profile>> items;
    private final ReviewHistoryFragment.OnReviewSelectedListener listener;
    private final Context context;
    private final FragmentManager fragmentManager;

    public ReviewHistoryAdapter(Context context, FragmentManager fragmentManager, List<ReviewEntry<FeedbackId, FeedbackInfo, Profile>> items, ReviewHistoryFragment.OnReviewSelectedListener listener) {
        this.items = items;
        this.listener = listener;
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // This branch is reached only when the list is empty and getItemViewType reported the
        // placeholder type.
        if(viewType == EMPTY_VIEW_TYPE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.empty_layout, parent, false);
            return new HistoryEmptyHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_review_history, parent, false);
            return new ReviewHistoryHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Placeholder holders have nothing to bind.
        if(holder instanceof ReviewHistoryHolder) {
            ReviewHistoryHolder historyHolder = (ReviewHistoryHolder)holder;
            historyHolder.entry = items.get(position);
            // Every bind sets all four views, so a recycled holder never keeps text from an
            // earlier entry. This is why the empty-comment branch below clears the text instead of
            // leaving it.
            historyHolder.nameView.setText(items.get(position).getProfile().getName());
            // A null or empty comment clears the text. Other comments are wrapped in double quotes,
            // so great becomes "great".
            if(items.get(position).getFeedback().getComment() != null && !items.get(position).getFeedback().getComment().isEmpty()) {
                historyHolder.commentView.setText("\"" + items.get(position).getFeedback().getComment() + "\"");
            } else {
                historyHolder.commentView.setText("");
            }
            // Renders the flag as Anonymous: YES or Anonymous: NO.
            historyHolder.anonymousView.setText("Anonymous: " + (items.get(position).getFeedback().isAnonymous() ? "YES" :"NO"));
            // The rating value is handed to the bar unchanged; how many stars it fills depends on
            // the bar's own settings.
            historyHolder.ratingBar.setRating(items.get(position).getFeedback().getRating());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: an empty list reports EMPTY_VIEW_TYPE for position 0, and a list of 2 reports
        // type 0 for both rows.
        return items.size() == 0 ? EMPTY_VIEW_TYPE : super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // Never returns 0, so an empty history still shows one placeholder row.
        return items.size() > 0 ? items.size() : 1;
    }

    /**
     * Caches the row's child views, found once when the holder is created.
     */
    public class ReviewHistoryHolder extends RecyclerView.ViewHolder {
        public ReviewEntry<FeedbackId, FeedbackInfo, Profile> entry;
        public final View rootView;
        public final TextView commentView;
        public final TextView nameView;
        public final RatingBar ratingBar;
        public final TextView anonymousView;

        public ReviewHistoryHolder(View view) {
            super(view);
            rootView = view;
            commentView = (TextView)view.findViewById(R.id.tvHistoryComment);
            nameView = (TextView)view.findViewById(R.id.tvHistoryName);
            ratingBar = (RatingBar)view.findViewById(R.id.rbHistory);
            anonymousView = (TextView)view.findViewById(R.id.tvAnonymous);
        }

        @Override
        public String toString() {
            // Appends the shown name for easier logging.
            return super.toString() + " '" + nameView.getText() + "'";
        }
    }

    /**
     * Holder for the empty_layout placeholder; it binds nothing.
     */
    public class HistoryEmptyHolder extends RecyclerView.ViewHolder {
        public HistoryEmptyHolder(View view) {
            super(view);
        }
    }
}
