/*
 * Hosts a RecyclerView of past reviews taken from the FeedbackManager singleton's history list.
 * The column count comes from the fragment arguments set by newInstance and chooses a linear or
 * grid layout in onCreateView. The listener is taken from the host in onAttach, which runs before
 * onCreateView, so the adapter receives it when the view is built.
 */
package torvevel.com.hotspotsdk.ui.feedback;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import torvevel.com.hotspotsdk.model.FeedbackId;
import torvevel.com.hotspotsdk.model.FeedbackInfo;
import torvevel.com.hotspotsdk.model.Profile;
import torvevel.com.hotspotsdk.model.ReviewEntry;
import torvevel.com.hotspotsdk.ui.DividerItemDecoration;
import torvevel.com.hotspotsdk.ui.R;

/**
 * A fragment representing a list of Items.
 * <p>
 * Activities containing this fragment may implement the
 * interface.
 */
public class ReviewHistoryFragment extends Fragment {
    private static final String TAG = "com.example.samplesdk";

    /**
     * Bundle key that carries the column count from newInstance to onCreate.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Stays 1 when the fragment has no arguments, giving a single-column list.
     */
    private int columnCount = 1;
    private OnReviewSelectedListener listener;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ReviewHistoryFragment() {
    }

    @SuppressWarnings("unused")
    public static ReviewHistoryFragment newInstance(int columnCount) {
        ReviewHistoryFragment fragment = new ReviewHistoryFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // If the key is absent, getInt returns 0, which onCreateView also treats as a single
            // column.
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
        Log.d(TAG, "Loaded reviews");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_review_history_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            // Example: a count of 1 or less gives a vertical list, and newInstance(3) gives a
            // 3-column grid.
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

            // The adapter keeps the listener value it is given here; later changes to the field do
            // not reach it.
            recyclerView.setAdapter(new ReviewHistoryAdapter(
                    context,
                    getFragmentManager(),
                    FeedbackManager.getInstance().getHistoryList(),
                    listener));
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves the listener null.
        if (context instanceof OnReviewSelectedListener) {
            listener = (OnReviewSelectedListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the fragment's reference to the host once it is detached.
        listener = null;
    }

    /**
     * Implemented by activities that contain this fragment to allow an
     * interaction in this fragment to be communicated to the activity.
     */
    public interface OnReviewSelectedListener {
        void onReviewSelected(ReviewEntry<FeedbackId, FeedbackInfo, Profile> item);
    }
}
