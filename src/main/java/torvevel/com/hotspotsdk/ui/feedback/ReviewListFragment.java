/*
 * Shows the pending reviews from FeedbackManager's current snapshot in a RecyclerView, as a list
 * or a grid, with theme dividers. The data is read once, each time the view is created, so new
 * data shows only when the fragment is rebuilt. A host activity that implements
 * ReviewSelectListener is passed to the adapter so it can receive selections.
 */
package torvevel.com.hotspotsdk.ui.feedback;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import torvevel.com.hotspotsdk.model.FeedbackId;
import torvevel.com.hotspotsdk.model.FeedbackInfo;
import torvevel.com.hotspotsdk.model.Profile;
import torvevel.com.hotspotsdk.model.ReviewEntry;
import torvevel.com.hotspotsdk.ui.DividerItemDecoration;
import torvevel.com.hotspotsdk.ui.R;

/**
 * A fragment showing the list of pending reviews.
 */
public class ReviewListFragment extends Fragment {
    private static final String TAG = "venuesdkui";

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Defaults to 1 when there are no arguments. If the arguments lack the key, getInt returns 0,
     * and that still gives a linear list.
     */
    private int columnCount = 1;

    private ReviewSelectListener listener;

    public ReviewListFragment() {
    }

    public static ReviewListFragment newInstance(int columnCount) {
        ReviewListFragment fragment = new ReviewListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }

        Log.d(TAG, "Loaded reviews");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is configured only when its root is a RecyclerView; any other root is
        // returned as it is.
        View view = inflater.inflate(R.layout.fragment_pending_feedback_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            // A count of one or less gives a vertical linear list; larger counts use GridLayoutManager with
            // columnCount.
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }
            // Uses the activity's theme listDivider drawable.
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

            // The list is an empty one when no feedback has been loaded, which gives an empty
            // RecyclerView instead of an error.
            List<ReviewEntry<FeedbackId,FeedbackInfo,Profile>> reviews = FeedbackManager.getInstance().getFeedbackList();
            // onAttach runs before onCreateView, so the adapter gets the host listener if there is
            // one, or null otherwise. A listener set later does not reach this adapter.
            recyclerView.setAdapter(new PendingFeedbackAdapter(getContext(), getActivity().getSupportFragmentManager(), reviews, listener));
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ReviewSelectListener) {
            listener = (ReviewSelectListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Optional callback, picked up when the host activity implements it.
     */
    public interface ReviewSelectListener {
        void onFeedbackSelected(ReviewEntry<FeedbackId,FeedbackInfo,Profile> item);
    }
}
